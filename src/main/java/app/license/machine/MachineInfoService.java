/*
 * Derives an encrypted identifier for the host machine, for licensing. getMachineCode picks
 * hardware ids by operating system: the CPU id plus the C drive id on Windows, or system and board
 * ids read through LinuxSysInfoUtil commands on Linux. When that yields nothing, it falls back to
 * the MAC addresses that getMacAddress joins together. The chosen string is encrypted with AESUtil
 * under the fixed seed AES_SEED. The service also reports whether the Spring BaseDao has a session
 * factory, and returns the product key from CheckProduct.
 */
package app.license.machine;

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
public class MachineInfoService {
	private final static String AES_SEED="AES_SEED_PLACEHOLDER";

	/**
	 * Joins, with no separator, the MAC of each interface that has a hardware address, is up, and
	 * is not loopback, virtual or point-to-point; names containing "virtual" are also dropped.
	 * Returns "" if none qualify or any exception occurs.
	 */
	private String getMacAddress(){    
       String macAddress="";    
       try
       {    
           Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();    
           while (networkInterfaces.hasMoreElements()) {    
               NetworkInterface ne = networkInterfaces.nextElement();    
               byte[] bytes = ne.getHardwareAddress();   
              
               if(bytes==null){
            	   continue;
               }
               
               if(!ne.isUp()){
            	   continue;
               }
               
               if(ne.isLoopback()){
            	   continue;
               }
               
               if(ne.isVirtual()){
            	   continue;
               }
               
               if(ne.isPointToPoint()){
            	   continue;
               }
               StringBuilder str = new StringBuilder();    
               for (int i = 0; i < bytes.length; i++) {    
                   // Each byte becomes two uppercase hex digits, with dashes between bytes, so
                   // bytes 0x0A and 0x1B give "0A-1B".
                   str.append(String.format("%02X%s", bytes[i], (i < bytes.length - 1) ? "-" : ""));    
               }    
               if(ne.getDisplayName().toLowerCase().indexOf("virtual")>=0){
            	   
            	   continue;
               }
               macAddress=macAddress+str.toString();
           }    
       }    
       catch (Exception e)    
       {    
           e.printStackTrace();    
       }    
       return macAddress;    
   }    
	
	 /**
	  * Prints this host's machine code, then the encryption of a fixed literal under the same
	  * seed.
	  */
	 public static void main(String[] args) { 
		 
		 System.out.println(new MachineInfoService().getMachineCode());
		 String code=new AESUtil(AES_SEED).encryption("VMware-564da72b7f1991e6-93e72639ddd2b5ffVMware-564da72b7f1991e6-93e72639ddd2b5ff");
		 System.out.println(code);
	    }    
	 
	// Builds an encrypted machine code from hardware ids, falling back to the MAC addresses
	public String getMachineCode(){
		
		String cpuID=null;
		try	{
			// Any other OS name leaves cpuID null, which selects the MAC fallback below.
			String osname=OSInfoUtil.getOSname().name();
			if(osname!=null&&osname.equals("Windows")){
				String CPUID=SysInfoUtil.getCpuId();
				String hdString=SysInfoUtil.getHDId("C");
				cpuID=CPUID+hdString;
				

			}else if(osname!=null&&osname.equals("Linux")){
				String cpuinfo=LinuxSysInfoUtil.threadProcess((String[])LinuxSysInfoUtil.linuxcmd.get("sysID"));
				String boardinfo=LinuxSysInfoUtil.threadProcess((String[])LinuxSysInfoUtil.linuxcmd.get("motherbordID"));
				
				// The label is removed only when it appears; after trimAll strips the spaces, it
				// reads "SerialNumber:", which is the text replaceAll matches.
				if(boardinfo!=null&&boardinfo.indexOf("Serial Number:")>=0){

					boardinfo=StringUtil.trimAll(boardinfo).replaceAll("SerialNumber:", "");
					cpuinfo=StringUtil.trimAll(cpuinfo);
				}
				cpuID=cpuinfo+boardinfo;
			}
			
		}catch(Exception ex)	{
		}
		
		// A null or empty id, from an unsupported OS or a caught exception, switches to MAC
		// addresses.
		if(StringUtil.isEmpty(cpuID)){
			
			cpuID=getMacAddress();
		}
		
		return new AESUtil(AES_SEED).encryption(cpuID);
	}
	
	public boolean hasSessionFactory(){
		 BaseDao dao=SpringContextHolder.getBean(BaseDao.class);
		 if(dao.getSessionFactory()!=null){
			 return true;
		 }
		 return false;
	}

	public String getProductKey(){
		return   CheckProduct.get();
	}
}
