/*
 * Saves uploaded multipart files under a dated upload folder, and reads or replaces small UTF-8
 * text files in the conf folder under the working directory. saveFile builds a target folder and a
 * file name for each upload, passes the bytes to uploadFile, and collects one AttaBean holding the
 * web path of each saved file. writeToFile reads the current text through readFile before
 * overwriting it, so its caller gets the previous content back. readFile can also delete the file
 * once it has been read.
 */
package com.yk.qiyeweixinmp.util;

import com.yk.qiyeweixinmp.bean.AttaBean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * 保存附件，并且返回绑定的路径
 *
 */
public class FileUtil {
    private  static final Logger log = LoggerFactory.getLogger(FileUtil.class);

    /**
     * 保存文件的函数，<br>保存文件 */
    public static List<AttaBean> saveFile(MultipartFile[] files, String strParent){
        List<AttaBean> atta=new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        //循环获取file数组中得文件
        for(MultipartFile multipartFile:files) {
            // Empty uploads are skipped, so the list can be shorter than the array, or empty.
            if (!multipartFile.isEmpty()) {
                try {
                    byte[] fileBytes = multipartFile.getBytes();
                    //只保留文件名部分，防止路径穿越
                    String originalName = multipartFile.getOriginalFilename();
                    if (originalName != null) {
                        originalName = new File(originalName).getName();
                    }
                    // The millisecond prefix keeps uploads of the same name apart; a null original
                    // name becomes the text null here.
                    String fileName = System.currentTimeMillis() + "_" + originalName;
                    // The folder above the working directory is the default base; any strParent
                    // other than yes replaces it, and a null strParent throws
                    // NullPointerException.
                    File file = new File(System.getProperty("user.dir"));
                    String strParentDirectory = file.getParent();
                    if (!strParent.equals("yes")) {
                        log.info("strParent不等于yes:{}", strParent);
                        strParentDirectory = strParent;
                    }
                    log.info("strParent:{}", strParent);


                    // filePath is the folder on disk and ends in a separator; path is the matching
                    // web path stored in the bean.
                    String filePath = strParentDirectory + "/GLY_AD/webapps/gly/upload2" + File.separator + sdf.format(new Date()) + File.separator;
                    String path = "/upload2/" + sdf.format(new Date()) + "/" + fileName;
                    log.info("filePath:{}",filePath);
                    uploadFile(fileBytes, filePath, fileName);

                    AttaBean attaBean=new AttaBean();
                    attaBean.setId("0");
                    attaBean.setType("ADD");
                    attaBean.setUrl(path);

                    atta.add(attaBean);
                } catch (IOException e) {
                    // A failure ends the loop: files already written stay on disk, and no list is
                    // returned.
                    throw new UncheckedIOException(e);
                }
            }
        }

        return atta;
        }

    /**
     * 保存到本地*/
    public static void  uploadFile(byte[] file,String filePath,String fileName) throws IOException{
        File targetFile = new File(filePath);
        if(!targetFile.exists()){
            // The result of mkdirs is not checked, so a failure only shows when the stream opens.
            targetFile.mkdirs();
        }
        // The name is appended straight to filePath, which is why filePath must end in a
        // separator; an existing file is overwritten.
        try (FileOutputStream out = new FileOutputStream(filePath+fileName)) {
            out.write(file);
            out.flush();
        }
    }

    public static StringBuffer writeToFile(String fileName,String s){
        StringBuffer strSb=new StringBuffer();
        try{
            String url=System.getProperty("user.dir")+"/conf/";
            File file = new File(url);
            if(!file.exists()){//如果文件夹不存在创建它
                file.mkdirs();//创建文件夹
            }else{//读取已有内容
                // Old content is read only if the folder already exists; otherwise the returned
                // buffer is empty.
                strSb=readFile(fileName,false);
            }

            file= new File(String.format("%s/%s.%s", url, fileName, "txt"));
            // createNewFile keeps an existing file, and the stream below then truncates it before
            // writing s.
            file.createNewFile();
            if (file.exists()) {
                OutputStream out = new FileOutputStream(file);
                try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, "utf-8"))) {
                    bw.write(s);
                    bw.flush();
                }
            }
        }catch(IOException e){
            e.printStackTrace();
        }catch(Throwable e){
        }
        return strSb;
    }

    /**
     * A missing file gives an empty buffer.
     */
    public static StringBuffer readFile(String fileName,boolean isDelete) throws IOException{
        String url=System.getProperty("user.dir")+"/conf/"+fileName+".txt";
        File file = new File(url);
        StringBuffer strSb=new StringBuffer();
        InputStreamReader inStrR;
        String line = "";
        if(file.exists()){
            inStrR = new InputStreamReader(new FileInputStream(url),"UTF-8");
            try (BufferedReader br = new BufferedReader(inStrR)) {
                line=br.readLine();

                while (line!=null) {
                    // Every line, including the last, ends with CRLF, whatever line endings the
                    // file had.
                    strSb.append(line).append("\r\n");
                    line=br.readLine();
                }
            }
            // The file is deleted only after the reader has closed.
            if(isDelete){
                file.delete();
            }
        }
        return strSb;
    }
}
