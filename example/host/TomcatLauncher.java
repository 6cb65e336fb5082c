import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;

/**
 * The host's part only: runs the webapp folder in an embedded Tomcat 9 on the port.
 * Usage: java -cp 'example/target/tomcat/*' example/host/TomcatLauncher.java PORT WEBAPP_DIR
 */
public class TomcatLauncher {

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(Integer.parseInt(args[0]));
        tomcat.getConnector();
        tomcat.setAddDefaultWebXmlToWebapp(false);
        tomcat.addWebapp("", new File(args[1]).getAbsolutePath());
        tomcat.start();
        tomcat.getServer().await();
    }
}
