/*
 * Builds an encrypted machine fingerprint and reports on the core package. getSerial picks a
 * hardware source by operating system: CPU ID plus C-drive disk ID on Windows, and system ID plus
 * motherboard serial on Linux. When that yields nothing it falls back to the concatenated MAC
 * addresses from getMacSerial. The result is then AES-encrypted with SEED. iscoreWork checks the
 * BaseDao session factory, and checkResult hands back whatever CheckProduct reports.
 */
package bap.pp.strongbox.license.service;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.dao.BaseDao;
import bap.core.serial.CheckProduct;
import bap.util.EPlatform;
import bap.util.LinuxSysInfoUtil;
import bap.util.OSInfoUtil;
import bap.util.StringUtil;
import bap.util.SysInfoUtil;
import bap.util.security.AESUtil;

import java.net.NetworkInterface;
import java.util.Enumeration;

import org.springframework.stereotype.Service;

@Service
public class LicenseService {
	/**
	 * Key handed to AESUtil in getSerial; changing it changes the encrypted output of getSerial.
	 */
	private static final String SEED = "AES_SEED_PLACEHOLDER";
	/**
	 * 获取本机MAC地址,网卡序列号
	 */
	
	private String getMacSerial(){
		String macheSerial = "";
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface current = interfaces.nextElement();
                byte[] mac = current.getHardwareAddress(); 
				if (null == mac)
					continue;
                if (!current.isUp() ||
                		current.isLoopback() || 
                		current.isVirtual() ||
                		current.isPointToPoint()) 
                    continue;
                StringBuilder sb = new StringBuilder();
                int  length = mac.length;
                // Each byte becomes two uppercase hex digits joined by dashes, e.g. bytes 0x00,
                // 0x1A, 0xFF give 00-1A-FF; the formatter prints a negative byte as its unsigned
                // value.
                for (int i = 0; i < length; i++) {
                    sb.append(String.format("%02X%s",
                    		mac[i], (i < length - 1) ? "-" : ""));
                }
                String displayName = current.getDisplayName();
                // Adapters whose display name contains "virtual" in any letter case are also
                // dropped, and surviving addresses are appended with no separator between them.
                if(0 <= displayName.toLowerCase().indexOf("virtual"))
                	continue;
                String macStr = sb.toString();
                macheSerial+=macStr;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    
		return macheSerial;
		
	}
	static public void main(String[] argv){
		
		System.out.println((new LicenseService()).getSerial());
	}
	
	/**
	 * 获取主硬盘ID和CPUID
	 * 
	 * @return
	 */
	public String getSerial() {
		String serial = null;
		try {
			//判断操作系统
			EPlatform enumOSname = OSInfoUtil.getOSname();
			String osname = enumOSname.name();
			if (osname != null && osname.equals("Windows")){
				String cpuID = SysInfoUtil.getCpuId();
				String HDID = SysInfoUtil.getHDId("C");
				serial = cpuID + HDID;
			}else if(osname != null && osname.equals("Linux")){
				String sysID = LinuxSysInfoUtil.threadProcess(LinuxSysInfoUtil.linuxcmd.get("sysID"));
				String motherbordID = LinuxSysInfoUtil.threadProcess(LinuxSysInfoUtil.linuxcmd.get("motherbordID"));
				// The label is matched as "Serial Number:" with a space, but removed below as
				// "SerialNumber:", the form it has once trimAll has run on the text.
				if (motherbordID != null && motherbordID.indexOf("Serial Number:") >= 0){
					motherbordID = StringUtil.trimAll(motherbordID);
					motherbordID = motherbordID.replaceAll("SerialNumber:", "");
					sysID = StringUtil.trimAll(sysID);
				}
				serial = sysID+motherbordID;
			}
		} catch (Exception e) {
		}
		// Exceptions above are swallowed and leave serial as it was, so the MAC-based serial
		// replaces it whenever StringUtil.isEmpty judges it empty.
		if (StringUtil.isEmpty(serial))
			serial = getMacSerial();
		AESUtil au = new AESUtil(SEED);
		serial = au.encryption(serial);
		return serial;
	}
	/**
	 * 判断核心包是否完好
	 * 
	 * @return boolean
	 */
	public boolean iscoreWork() {
		BaseDao baseDao=SpringContextHolder.getBean(BaseDao.class);
	    
    	if(baseDao.getSessionFactory()!=null){
            return true;
        }
        return false;
    }
	
	/**
	 * 返回产品检查的信息
	 * @return
	 */
	public String checkResult(){
	    String result=CheckProduct.get();
	    return result;
	}
	

}
