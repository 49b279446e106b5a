/*
 * Moves XML files from an FTP scan directory into a processing directory and announces them on a
 * message queue. check runs at most once per 20 seconds after FLastScan, which init sets 20
 * seconds in the past, so the first call does the work. It calls SendToFtp, which reads the
 * connection settings from a dictionary row, has traverseDir collect .xml paths into arFiles,
 * renames each file, and records an import row and a generated code in SendCodes. check then sends
 * those codes as one signed "$0177" JSON message. Static helpers move local device files, read
 * modification times, and upload files to MinIO.
 */
package com.syviren.ctr.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.ctr.dao.AmrImportMapper;
import com.syviren.ctr.dao.SysEventTypeMapper;
import com.syviren.ctr.dto.AmrImport;
import com.syviren.ctr.dto.FtpFileInfo;
import com.syviren.ctr.dto.MinIOUtils;
import com.syviren.ctr.service.ICheck;
import com.syviren.dao.SysDictionaryMapper;
import com.syviren.model.SysDictionary;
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
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

/**
 * 扫描设备端生成的xml文件
 * */
@Service
public class CheckDevFile implements ICheck, ApplicationRunner {

    private final Logger logger = LoggerFactory.getLogger(CheckDevFile.class);
    private String Path;
    private Boolean nStatus = false;
    /**
     * Created again on each SendToFtp run; List relies on it being connected.
     */
    public FTPClient ftp ;
    /**
     * Remote paths of the .xml files found, in the ISO-8859-1 form used on the FTP control
     * channel.
     */
    public ArrayList<String> arFiles ;
    /**
     * One generated code per file moved in the current run; check reads it after SendToFtp
     * returns.
     */
    public ArrayList<String> SendCodes ;

    @Autowired
    MinIOUtils minIoUtils;
    @Autowired
    AmrImportMapper amrImportMapper;
    @Autowired
    ProducerNode producerNode;

    @Autowired(required=true)
    SysDictionaryMapper sysdic;

    @Autowired SysEventTypeMapper sysEventTypeMapper;

    @Autowired
    private RestTemplate restTemplate;

    /**
     * Start time of the last scan that completed; null until init runs.
     */
    private Date FLastScan;

    @Override
    public synchronized void check() {
        try{
            // Covers a call to check that arrives before run has seeded the time.
            if (FLastScan==null){
                init();
            };
            // For example, a last scan at 12:00:00 gives 12:00:20, and work happens only when that
            // is strictly before now.
            Calendar execTime = Calendar.getInstance();
            execTime.setTime(FLastScan);
            execTime.add(Calendar.SECOND,20);

            Date currTime=new Date();
            if (execTime.getTime().before(currTime)) {
                JSONObject rootJson = new JSONObject();
                JSONArray content = new JSONArray();

                rootJson.put("cmd","$0177");
                Boolean ar=SendToFtp();

                // SendCodes is read only when SendToFtp returned true; after an exception it holds
                // the codes of the files this run moved.
                if(ar){
                    for (int i = 0; i <= SendCodes.size() - 1; i++) {

                        String code=SendCodes.get(i);
                        JSONObject codeObject =new JSONObject();
                        codeObject.put("code",code);
                        content.add(codeObject);
                    }
                }
                // An empty JSONArray serializes as "[]", so no message is sent when nothing was
                // moved.
                if (!content.toString().equals("[]")){
                    rootJson.put("content",content);
                    rootJson.put("timestamp",System.currentTimeMillis());
                    rootJson.put("source","inhe-ami-ctr");
                    // The MD5 hex is taken over cmd, content, timestamp and source; the sign field
                    // itself is not covered.
                    rootJson.put("sign", DigestUtils.md5Hex(rootJson.toString()));
                    // The arguments are topic "ws_node", tag "inhe-ami-fie" and a key from
                    // CodeUtil.getMqCode. The body uses the platform default charset.
                    Message msg_obj=new Message("ws_node","inhe-ami-fie", CodeUtil.getMqCode(), rootJson.toString().getBytes());
                    SendResult result=producerNode.send(msg_obj);
                    // Any status other than SEND_OK only skips this log line; there is no retry.
                    if (result.getSendStatus().equals(SendStatus.SEND_OK)) logger.info("ctr->ftp-0177 success. " + rootJson.toString());
                }

                // Set even when nothing was found. An exception before this point leaves the old
                // value, so the next call tries again at once.
                FLastScan=currTime;
            }
        } catch (Exception e) {
            logger.error("ctr check vend cmd error.",e);
        }
    }

    /**
     * 取文件的时间信息
     */
    public static String set_fileInfo(FtpFileInfo fi) {
        // Stores the last-modified time as "yyyy-MM-dd HH:mm:ss" on fi and returns it. If the
        // attributes cannot be read, it returns the time fi already held. With NOFOLLOW_LINKS, a
        // symbolic link reports its own time.
        try {

            try
            {
                java.nio.file.Path path = Paths.get(fi.getFilename());
                BasicFileAttributeView basicview = Files.getFileAttributeView(path,
                        BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
                BasicFileAttributes attr = basicview.readAttributes();
                fi.setTime(DateUtil.dateToString(new Date(attr.lastModifiedTime().toMillis()), "yyyy-MM-dd HH:mm:ss"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        } catch (Throwable t) {
        }

        return fi.getTime();

    }

    /**
     * 通过 ftp 将扫描目录中的xml文件移动到处理目录
     *
     * */
    private Boolean SendToFtp() {

        String ip = "", user = "", pass = "", processF = "", scanF = "";
        Integer port = 21;
        // V1 holds the FTP URL and V2 the scan directory. With no row, the method returns false
        // before connecting.
        SysDictionary dic = sysdic.selectByTableAndCode("XML_FTP_PARAMS", "0");
        if (dic != null) {
            //ftp://用户:密码@ip:port/处理目录
            String aTmp = dic.getV1().substring(6, dic.getV1().length()); //用户:密码@ip:port/处理目录
            String[] param = aTmp.split("@");//[用户:密码, ip:port/处理目录]
            String[] usestr = param[0].split(":");
            String[] info = param[1].split("/");
            String[] ser = info[0].split(":");
            ip = ser[0];
            port = Integer.parseInt(ser[1]);
            user = usestr[0];
            pass = usestr[1];
            processF = info[1];
            scanF = dic.getV2();
        } else {
            return false;
        }

        // Becomes the login result, which is what is returned when no exception occurs. It is true
        // after a good login even if nothing moved.
        Boolean bool = false;//登录结果
        try {
            // Both lists are rebuilt so that results from an earlier run do not carry over.
            arFiles = new ArrayList<String>(); //从服务器上获取的文件保留到该集合列表中
            SendCodes = new ArrayList<>(); //SendCodes 保留被移动文件的编码序号
            ftp = new FTPClient();// 创建FTPClient对象
            ftp.connect(ip, port);//连接FTP服务器
            // 设置被动模式
            ftp.enterLocalPassiveMode();
            ftp.setRemoteVerificationEnabled(false);

            // 登录
            bool = ftp.login(user, pass);
            // scanF is given without slashes; it is wrapped as "/scanF/" below.
            ftp.changeWorkingDirectory(scanF);

            //如果没登录成功，记录日志
            if (!bool) {
                logger.debug("login ftp server fail ,username or pass incorrect");
            }

            ftp.enterLocalPassiveMode();

            // Only this one directory is read; subdirectories are not visited.
            traverseDir(ftp, "/" + scanF + "/");

            for (int i = 0; i <= arFiles.size() - 1; i++) {

                String afile = arFiles.get(i);
                // The names in arFiles are already as the FTP control channel carries them (traverseDir
                // re-encoded the path), so only processF is re-encoded from GBK to ISO-8859-1.
                String newPathName = afile;//避免出现中文编码乱码

                // Both directories are treated as top-level, so "../processF/name.xml" resolves to
                // /processF/name.xml from either one. For example, "/in/a.xml" becomes
                // "../proc/a.xml".
                String newRemote = new String(("../" + processF + "/").getBytes("GBK"),"ISO-8859-1") + getFileName(afile) + ".xml";//目标为 processF 目录下的同名文件
                //先删除目标目录中已存在的同名文件
                ftp.changeWorkingDirectory("/" + processF+ "/");
                // Removes an existing file of the same name so the rename can succeed. The reply
                // is not checked, so a missing target does no harm.
                ftp.dele(newRemote);

                ftp.changeWorkingDirectory("/" + scanF + "/");
                // Only a successful rename produces a code and an import row; a failed one is
                // skipped silently.
                if(ftp.rename(newPathName, newRemote)){
                    nStatus = true;
                    logger.info("Move file to " + newRemote + " success");
                    AmrImport amrImport=new AmrImport();
                    // Gives a 20-character id, which needs getCmdCode to return at least 18
                    // characters.
                    String code = "AT" + CodeUtil.getCmdCode().substring(0,18); //当前执行自动化将生成唯一ID
                    SendCodes.add(code);
                    amrImport.setId(code);
                    amrImport.setType("L");
                    // The record keeps the moved name in refConditions, with type "L", status "0"
                    // and an empty filename.
                    amrImport.setFilename("");
                    amrImport.setRefConditions(getFileName(afile) + ".xml");
                    amrImport.setStartTime(new Date());
                    amrImport.setStatus("0");
                    amrImport.setCoperator("ctr");
                    amrImport.setCdate(new Date());
                    amrImportMapper.insert(amrImport);

                }
            }

            // 退出登录
            ftp.logout();
        } catch (Exception e) {
            // Files already moved and recorded are still reported.
            bool = !SendCodes.isEmpty();
            e.printStackTrace();
            logger.error("ftp transfer fail:"+ e.getMessage() + "," + arFiles, e);
        } finally {
            try {
                // Runs on success and failure alike, so the connection is closed even after an
                // exception.
                ftp.disconnect();
            } catch (IOException e) {
                logger.error("ftp disconnect fail.", e);
            }
        }

        return bool;
    }

    /**
     * Appends path+name for each regular file ending in ".xml" (case-sensitive), so arFiles must
     * already exist. A failed directory change is only logged. Listing then happens in the current
     * directory, but the stored paths still use ftpPath.
     */
    public void traverseDir(FTPClient ftp, String ftpPath) {


        try {
            // The path is re-encoded from GBK to ISO-8859-1 as the control channel carries it, and
            // the listed names already are, so the entries stored in arFiles are in that form.
            ftpPath = new String(ftpPath.getBytes("GBK"),"iso-8859-1");
            if (ftp.changeWorkingDirectory(ftpPath)) {
                logger.info("changeWorkingDirectory success");
            } else {
                logger.info("changeWorkingDirectory fail ");
                logger.info(ftp.getReplyString());
            }
            // Decodes the reply back to GBK for display; this goes to stdout, not the logger.
            System.out.println("now WorkingDirectory:" + new String(ftp.printWorkingDirectory().getBytes("iso-8859-1"), "GBK"));
            FTPFile[] ftpFiles = ftp.listFiles();
            for (FTPFile file : ftpFiles) {
                if (file.isFile() && file.getName().endsWith(".xml")) {
                    logger.info("find file:" + file.getName());
                    arFiles.add(ftpPath + file.getName());
                }
            }
        } catch (IOException e) {
            // Entries added before the failure stay in arFiles.
            e.printStackTrace();
        }
    }
    /**
     * 遍历目录
     * @param pathName
     * @throws IOException
     */
    public void List(String pathName, String ext) throws IOException {
        // 如果pathName不合法，直接退出
        if (!pathName.startsWith("/") || !pathName.endsWith("/")) {
            // For example, "/in" or "in/" returns without listing anything.
            return;
        }
        ftp.changeWorkingDirectory(pathName);
        ftp.enterLocalPassiveMode();
        FTPFile[] ftpFiles = ftp.listFiles();
        for (FTPFile file : ftpFiles) {
            if (file.isFile() && file.getName().endsWith(ext)) {
                arFiles.add(pathName + file.getName());
            }
        }
    }

    /**
     * Each cut at a slash also drops the last character, and the extension is then removed. For
     * example, "/in/a.xml" becomes "a.xm" and then "a". A name with no slash keeps all its
     * characters, so "a.xml" gives "a". The result is "" when there is no dot, or when the dot is
     * the first or last character.
     */
    public static String getFileName(String fullName){

        String fname = "";
        int slash;
        while ((slash = fullName.lastIndexOf('/')) >= 0){
            fullName = fullName.substring(slash + 1,fullName.length() - 1);
        }

        int dot = fullName.lastIndexOf('.');
        if (dot > 0 && dot < fullName.length() - 1){
            fname = fullName.substring(0,dot);
        }

        return fname;
    }

    /**
     * 复制文件
     */
    public static boolean copyFile(String src, String target){
        // Copies in 1 KB chunks and overwrites the target. Returns true only after the whole copy.
        // A file that cannot be opened, or a read or write failure, gives false. Both streams are
        // closed in finally.
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(src);
            os = new FileOutputStream(target);
            byte[] buff = new byte[1024];
            int len = 0;
            while ((len = is.read(buff, 0, buff.length)) != -1){
                os.write(buff, 0, len);
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null){
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null){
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
     * Moves at most iCount files whose path ends with ihSuffix from ihPath into savePath, and
     * returns them with their destination paths. A missing ihPath is created and then yields an
     * empty list.
     */
    public static List<FtpFileInfo> GetDevFile(Integer iCount, String ihPath, String ihSuffix, String savePath){
        List<FtpFileInfo> fl = new ArrayList<>();
        File file = new File(ihPath);
        if (!file.exists()) {//如果文件夹不存在
            file.mkdirs();//创建文件夹
        }

        File[] entries = file.listFiles();
        for (File f : entries){
            // Checked before each entry, so the list never grows past iCount, and an iCount of 0
            // returns an empty list.
            if (fl.toArray().length>=iCount) break;
            if (f.isFile()){
                String f1 = f.toString().replace("\\","/");
                File ifile = new File(f1);
                String suffix = f1.substring(f1.length() - ihSuffix.length());
                String fname = f1.substring(f1.lastIndexOf("/") + 1);
                if (suffix.equals(ihSuffix)){


                    File file1= new File(savePath);

                    if (!file1.exists()) {//如果文件夹不存在
                        file1.mkdirs();//创建文件夹
                    }

                    FtpFileInfo fti = new FtpFileInfo();
                    // The filename points at the source first so that set_fileInfo reads its time
                    // before the move, and then switches to the destination.
                    fti.setFilename(ihPath + File.separator +fname);
                    fti.setTime(set_fileInfo(fti));
                    fti.setFilename(savePath + File.separator +fname);
                    fl.add(fti);

                    // The source is deleted only once the copy is complete; otherwise it stays
                    // for a later call and is not returned.
                    if (copyFile(ihPath + File.separator +fname, savePath + File.separator +fname)) {
                        // The result of delete is not checked, so an undeleted source can be
                        // copied again on a later call.
                        ifile.delete(); //扫描到的文件删除
                    } else {
                        fl.remove(fti);
                    }
                }
            }
        }
        return fl;

    }

    /**
     * ctr 扫描到的文件提交到 MINIO 系统
     * */
    public String upLoadFile(String sfile, String name)
    {
        try {
            // 转File为MultipartFile
            File file = new File(sfile);

            FileInputStream input = new FileInputStream(file);
            // The name serves as both the part name and the original filename, with content type
            // text/plain.
            MultipartFile multipartFile = new MockMultipartFile(name,name,"text/plain",input);
            // Returns the result of minIoUtils.upload, or "upload fail" when the local file cannot
            // be read.
            return minIoUtils.upload(multipartFile);

        } catch (IOException e) {
            logger.error("upload file to server fail-" + sfile);
            e.printStackTrace();
        }

        return "upload fail";

    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // Spring Boot calls this once after startup, which seeds FLastScan.
        init();
    }

    @Override
    public void init() {
        // Sets the time 20 seconds back so the next check does the work at once.
        Calendar execTime = Calendar.getInstance();
        execTime.add(Calendar.SECOND,-20);
        FLastScan=execTime.getTime();
    }
}
