/*
 * Builds a machine-bound license code by collecting hardware identifiers for the running OS and
 * encrypting them with AESUtil under a fixed key. It also checks for a database session and
 * returns the product serial. getLicenseCode picks Windows or Linux identifier sources and falls
 * back to getMacAddresses when those yield nothing.
 */
package license;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.dao.BaseDao;
import bap.core.serial.CheckProduct;
import bap.util.LinuxSysInfoUtil;
import bap.util.OSInfoUtil;
import bap.util.StringUtil;
import bap.util.SysInfoUtil;
import bap.util.security.AESUtil;

import java.net.NetworkInterface;
import java.util.Enumeration;

import org.springframework.stereotype.Service;

@Service
public class License {

	/**
	 * Key handed to AESUtil both for the license code and in main.
	 */
	private static final String ENCRYPT_KEY = "AES_SEED_PLACEHOLDER";

	/**
	 * 此方法描述的是：根据网卡物理地址（mac地址）获取机器的网卡标识符.
	 */
	private String getMacAddresses() {
		String sMAC = "";
		try {
			Enumeration<NetworkInterface> ele = NetworkInterface.getNetworkInterfaces();
			while (ele.hasMoreElements()) {
				NetworkInterface nic = ele.nextElement();
				byte[] mac = nic.getHardwareAddress();
				// An interface contributes only if it reports a hardware address, is up, and is
				// neither loopback, virtual nor point-to-point.
				if (mac != null && nic.isUp() && !nic.isLoopback() && !nic.isVirtual() && !nic.isPointToPoint()) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0, l = mac.length; i < l; i++) {
						// Each byte becomes two uppercase hex digits with a dash between bytes,
						// e.g. bytes 0A and 1B give "0A-1B"; %02X prints a negative byte in its
						// unsigned two-digit form.
						sb.append(String.format("%02X%s", mac[i], (i < l - 1) ? "-" : ""));
					}
					// 地址格式为：XX-XX-XX-XX-XX-XX，以-连接
					if (nic.getDisplayName().toLowerCase().indexOf("virtual") >= 0) {
						// 跳过名称中含有virtual的网卡
						continue;
					}
					String temp = sb.toString();
					// Addresses of several qualifying interfaces are joined with no separator; no
					// match, or an exception, leaves the empty string.
					sMAC += temp;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sMAC;
	}

	public static void main(String[] args2) {
		License l = new License();
		System.out.println(l.getLicenseCode());
		String a = new AESUtil(ENCRYPT_KEY).encryption(
				"VMware-564da72b7f1991e6-93e72639ddd2b5ffVMware-564da72b7f1991e6-93e72639ddd2b5ff");
		System.out.println(a);
	}

	/**
	 * 获得授权码
	 */
	public String getLicenseCode() {
		String cpuId = null;
		try {
			String osname = OSInfoUtil.getOSname().name();
			// Linux和Windows下面的获取方式不同
			if (osname != null && osname.equals("Windows")) {
				// On Windows the identifier is the CPU id followed by the serial of drive C.
				cpuId = SysInfoUtil.getCpuId();
				String hdsn = SysInfoUtil.getHDId("C");
				cpuId = cpuId + hdsn;
			} else if (osname != null && osname.equals("Linux")) {
				// On Linux the system and motherboard serials come from commands run through
				// LinuxSysInfoUtil; whitespace and the label are stripped only when the
				// motherboard output contains "Serial Number:".
				String sysSN = LinuxSysInfoUtil.threadProcess(LinuxSysInfoUtil.linuxcmd.get("sysID"));
				String mbSN = LinuxSysInfoUtil.threadProcess(LinuxSysInfoUtil.linuxcmd.get("motherbordID"));
				if (mbSN != null && mbSN.indexOf("Serial Number:") >= 0) {
					// 去除空白字符及"SerialNumber:"前缀
					mbSN = StringUtil.trimAll(mbSN).replaceAll("SerialNumber:", "");
					sysSN = StringUtil.trimAll(sysSN);
				}
				cpuId = sysSN + mbSN;
			}
		} catch (Exception e) {

		}
		// 如果根据系统特定代码获取的id为空，则获取mac地址
		if (StringUtil.isEmpty(cpuId)) {
			// An OS other than Windows or Linux leaves cpuId null, and whenever the identifier
			// comes back empty the MAC string is used instead.
			cpuId = getMacAddresses();
		}
		return new AESUtil(ENCRYPT_KEY).encryption(cpuId);

	}

	/**
	 * 是否存在数据库连接
	 */
	public boolean isDatabaseAvailable() {
		// True when the BaseDao bean from the Spring context holds a session factory, so the bean
		// must exist in the context.
		if(SpringContextHolder.getBean(BaseDao.class).getSessionFactory()!=null){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 获取产品序列号
	 */
	public String getProductInfo() {
		return CheckProduct.get();
	}
	
}
