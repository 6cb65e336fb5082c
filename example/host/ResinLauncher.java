import java.io.File;
import java.nio.file.Files;

import com.caucho.resin.HttpEmbed;
import com.caucho.resin.ResinEmbed;
import com.caucho.resin.WebAppEmbed;

/**
 * The host's part only: runs the webapp folder in an embedded Resin 4 on the port.
 * Usage: java -cp 'example/target/resin/*' example/host/ResinLauncher.java PORT WEBAPP_DIR
 */
public class ResinLauncher {

    public static void main(String[] args) throws Exception {
        ResinEmbed resin = new ResinEmbed();
        resin.setRootDirectory(Files.createTempDirectory("resin").toString());
        resin.addPort(new HttpEmbed(Integer.parseInt(args[0])));
        resin.addWebApp(new WebAppEmbed("/", new File(args[1]).getAbsolutePath()));
        resin.start();
        resin.join();
    }
}
