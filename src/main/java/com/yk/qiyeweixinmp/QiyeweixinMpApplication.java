/*
 * Starts the Spring Boot application and customizes its embedded Tomcat. When server.http.enabled
 * is true, a second plain HTTP connector is added on server.http.port next to the primary
 * connector that Spring Boot configures. The two @Value fields are injected before the
 * servletContainer bean is built, so the connector reads their values.
 */
package com.yk.qiyeweixinmp;

import org.apache.catalina.connector.Connector;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class QiyeweixinMpApplication {

    public static void main(String[] args) {
        SpringApplication.run(QiyeweixinMpApplication.class, args);
    }

    /**
     * Defaults to false, so without this property only the primary connector is started.
     */
    @Value("${server.http.enabled:false}")
    private boolean enabled;
    /**
     * Used only by the extra connector, and defaults to 80 when unset.
     */
    @Value("${server.http.port:80}")
    private int port;


    @Bean
    public ServletWebServerFactory servletContainer() {
        TomcatServletWebServerFactory tomcat = new TomcatServletWebServerFactory();

        //加入到tomcat
        if (enabled) {
            tomcat.addAdditionalTomcatConnectors(createStandardConnector());
        }
        return tomcat;
    }

    private Connector createStandardConnector() {
        // HTTP/1.1 NIO protocol with no TLS settings, so this connector serves plain HTTP.
        Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
        connector.setPort(port);
        return connector;
    }

}
