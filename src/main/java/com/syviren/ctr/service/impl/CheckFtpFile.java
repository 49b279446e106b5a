/*
 * Moves files with the configured suffix out of the watched directory into a dated backup folder,
 * then reports them over RocketMQ as one signed $0178 message. check scans at most once every 20
 * seconds, using FLastScan. At startup init sets FLastScan to 20 seconds in the past, so the first
 * check scans at once. GetFtpFile lists, copies and deletes the files, using set_fileInfo for each
 * file's modified time and copyFile for the backup. check then turns the returned list into the
 * message content.
 */
package com.syviren.ctr.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.ctr.dao.SysEventTypeMapper;
import com.syviren.ctr.dto.FtpFileInfo;
import com.syviren.ctr.service.ICheck;
import com.syviren.utils.CodeUtil;
import com.syviren.utils.DateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Service;

/**
* 扫描FTP配置，执行文件夹解析任务
*/
@Service
public class CheckFtpFile implements ICheck, ApplicationRunner{
	/**
	 * 日志对象
	 */
	private final Logger logger = LoggerFactory.getLogger(CheckFtpFile.class);


	//Ftp配置信息
	@Value("${ftpinfo.icount}")
	private int iCount;					//获取文件个数
	
	@Value("${ftpinfo.spath}")
	private String sPath;				//处理后文件存放路径，按日期存放
	
	
	@Value("${ftpinfo.ihcode}")
	private Short ihCode;				//传输集中器代码
	
	@Value("${ftpinfo.ihpath}")
	private String ihPath;				//文件存在路径
	
	@Value("${ftpinfo.ihsuffix}")
	private String ihSuffix;			//文件后缀
	
	@Value("${ftpinfo.ihdevice_id}")
	private String ihDevice_id;			//传输集中器地址
	
	//工作队列名称
    @Value("${spring.application.name}")
    private String name;
    
    /**
     * 发送mq对象
     */
    @Autowired
    ProducerNode producerNode;
    
    @Autowired
    SysEventTypeMapper sysEventTypeMapper;
    
    //上次扫描时间
    private Date FLastScan;
	/**
	 * Synchronized so that concurrent calls run one scan at a time. Any exception is logged and
	 * leaves FLastScan unchanged, so the next call tries again.
	 */
	@Override
	public synchronized void check(){
		try {
			// Covers a call that comes before the startup runner has set the scan time.
			if (null == FLastScan) {
				init();
			}
			if (ihPath.equals("")) {return;}//扫描路径没配置时不进行扫面
			
			//判断是否达到扫描时间
			Calendar execTime = Calendar.getInstance();
			// The next scan is allowed at the last scan plus 20 seconds; for example, a last scan
			// at 10:00:00 means nothing happens until a call after 10:00:20.
			execTime.setTime(FLastScan);
			execTime.add(Calendar.SECOND, +20);
			Date currTime = new Date();
			if (execTime.getTime().before(currTime)) {
				JSONObject rootJson = new JSONObject();
				JSONArray content = new JSONArray();
				rootJson.put("cmd", "$0178");
				rootJson.put("type", "9");
				// Backups go under sPath in a folder named yyyy-MM-dd for the current date.
				List<FtpFileInfo> ftpList = GetFtpFile(iCount,ihPath,ihSuffix,sPath + File.separator + DateUtil.dateToString(new Date(), "yyyy-MM-dd"));//获取文件目录信息
				for(FtpFileInfo fl:ftpList) {
					JSONObject fileJson = new JSONObject();
					fileJson.put("code", ihCode);
					fileJson.put("file", fl.getFilename());
					fileJson.put("scheme", ihDevice_id);
					fileJson.put("time", fl.getTime());
					content.add(fileJson);
				}
				
				// An empty array means no file was moved, so no message is sent, but the scan time
				// is still advanced below.
				if(!content.toString().equals("[]")) {
					rootJson.put("content", content);
					rootJson.put("timestamp", System.currentTimeMillis());
					rootJson.put("source", "inhe-ami-ctr");
					// The MD5 is taken over the JSON before the sign key is added, so it covers
					// cmd, type, content, timestamp and source.
					rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));
					// Sent to topic ws_node with tag inhe-ami-ftp and a key from CodeUtil; a
					// status other than SEND_OK is neither logged nor retried.
					Message msg_obj = new Message("ws_node","inhe-ami-ftp",CodeUtil.getMqCode(), rootJson.toString().getBytes());
					final SendResult result = producerNode.send(msg_obj);
					if( result.getSendStatus().equals( SendStatus.SEND_OK)){
						logger.info("ctr->ftp-0178 success. " + rootJson.toString());
					}
				}
				// Uses the time taken before the scan, so the 20-second spacing counts from the
				// start of the scan.
				this.FLastScan = currTime;
			}
		} catch(Exception e) {
			this.logger.error("ctr check vend cmd error.", e);
		}
	}
	
	/**
	 * Reads the last-modified time of the file named by fi without following symbolic links,
	 * stores it in fi as yyyy-MM-dd HH:mm:ss and returns it. On any failure it prints the stack
	 * trace and returns the time fi already held, which is null for a new FtpFileInfo.
	 */
	public static String set_fileInfo(FtpFileInfo fi) {
		try {
			try {
				//获取ftp文件最近修改日期时间
				Path path = Paths.get(fi.getFilename());
				BasicFileAttributeView basicview = Files.getFileAttributeView(path, BasicFileAttributeView.class,
						LinkOption.NOFOLLOW_LINKS);
				BasicFileAttributes attr;
				attr = basicview.readAttributes();
				fi.setTime(DateUtil.dateToString(new Date(attr.lastModifiedTime().toMillis()), "yyyy-MM-dd HH:mm:ss"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}catch(Throwable e) {};
		return fi.getTime();
	}
	
	/**
	 * Copies src to target in 1024-byte chunks, creating or overwriting target. Returns true only
	 * when the whole copy finished, and closes whichever streams were opened.
	 */
	public static boolean copyFile(String src,String target){
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(src);
			os = new FileOutputStream(target);
			byte [] buff = new byte[1024];
			int len = 0;//接收的数据长度
			while((len = is.read(buff,0,buff.length))!=-1){
				os.write(buff,0,len);
			}
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(os!=null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return false;
	}
	
	/**
	 * 获取指定目录下符合后缀的文件（最多iCount个），备份后删除源文件
	 */
	public static List<FtpFileInfo> GetFtpFile(Integer iCount,String ihPath,String ihSuffix, String savePath) {
		// Each returned entry holds the backup path as its filename and the source file's modified
		// time.
		List<FtpFileInfo> fl = new ArrayList<FtpFileInfo>();//文件目录信息容器
		File file = new File(ihPath);
		// Creates the watched directory when it is missing, so the first scan of a new path finds
		// it empty.
		if (!file.exists()) {file.mkdirs();}
		File[] fs = file.listFiles();
		
		for(File f:fs) {
			// Stops once iCount files have been taken; for example, iCount 5 with 8 matching files
			// leaves 3 for the next scan.
			if(fl.toArray().length>=iCount){
                break;
            }
            if(!f.isFile())
                continue;
            // Backslashes are turned into slashes so that lastIndexOf("/") finds the file name
            // with either separator style.
            String f1 = f.toString().replace("\\","/");
            File ifile = new File(f1);
			// The suffix test compares the last ihSuffix.length() characters; for example, the
			// suffix .xml matches meter1.xml.
			String suffix = f1.substring(f1.length()-ihSuffix.length());
			String fname = f1.substring(f1.lastIndexOf("/")+1);
            if(suffix.equals(ihSuffix)) {
            	//创建备份目录
				File file1 = new File(savePath);
				if (!file1.exists()) {file1.mkdirs();}
				
            	FtpFileInfo fti = new FtpFileInfo();
            	// The time is read while the filename still points at the source, because the
            	// source is deleted after copying. The filename is then switched to the backup
            	// path.
            	fti.setFilename(ihPath+File.separator+fname);
            	fti.setTime(set_fileInfo(fti));
            	fti.setFilename(savePath+File.separator+fname);
                fl.add(fti);
                //复制源文件到备份路径，复制完成才删除源文件
    			if (copyFile(ihPath+File.separator+fname,savePath+File.separator+fname)) {
                    //删除源文件
                    ifile.delete();
                } else {
                    // When the copy fails, the entry is dropped from the result and the source
                    // file stays in place, so a later scan picks it up again.
                    fl.remove(fti);
                }
            }
		}
		return fl;
	}
	
	@Override
	public void run(ApplicationArguments args) throws Exception {
		// Spring calls this once after startup to set the first scan time.
		init();
	}

	@Override
	public void init() {
		Calendar execTime = Calendar.getInstance();
		// Puts the last scan 20 seconds in the past so the first check is already due.
		execTime.add(Calendar.SECOND, -20);
		this.FLastScan = execTime.getTime();
	}

}
