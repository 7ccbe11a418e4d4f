package com.yk.qiyeweixinmp.config;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 本地图片路径映射,web端访问
 */
@Configuration
public class MyPicConfig implements WebMvcConfigurer {

    private static final Logger log = LoggerFactory.getLogger(MyPicConfig.class);

    @Value("${spring.thymeleaf.prefix:classpath:/static/}")
    String prefix;

    @Value("${system.serverPath:/GLY_AD/webapps/gly}")
    String serverPath;

    @Value("${system.strParent:yes}")
    String strParent;

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry){
        // Example: if the working directory is /opt/app/bin, its parent is /opt/app, and with the
        // default serverPath the upload root becomes /opt/app/GLY_AD/webapps/gly.
        File file = new File(System.getProperty("user.dir"));
        String strParentDirectory = file.getParent();
        if (!strParent.equals("yes")) {
            strParentDirectory = strParent;
        }
        // No separator is inserted here, so serverPath must begin with one, as its default does.
        String path = strParentDirectory + serverPath;
        // The trailing separator makes Spring treat the location as a directory; without it, files
        // inside it would not resolve.
        registry.addResourceHandler("/upload2/**").addResourceLocations("file:" + path + File.separator + "upload2" + File.separator);
        registry.addResourceHandler("/upload/**").addResourceLocations("file:" + path + File.separator + "upload" + File.separator);
        registry.addResourceHandler("/static/**").addResourceLocations(prefix);
    }
}
