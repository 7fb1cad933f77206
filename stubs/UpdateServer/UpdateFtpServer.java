// Stand-in for the update server: a launcher of a real FTP server (Apache FtpServer) that serves a
// local folder read-only to anonymous users on 127.0.0.1, because the real update server is not
// reachable here. Usage: UpdateFtpServer <root folder> <port>
package UpdateServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.nio.file.Path;

/**
 * Starts an FTP server bound to 127.0.0.1 whose anonymous user reads the given folder.
 */
public class UpdateFtpServer {

    public static void main(String[] args) throws FtpException {
        start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Update FTP server on 127.0.0.1:" + args[1] + " serving " + Path.of(args[0]).toAbsolutePath());
    }

    /**
     * Starts the server and returns it running; port 0 takes a free port (see the listener's getPort()).
     */
    public static FtpServer start(Path root, int port) throws FtpException {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(port);
        serverFactory.addListener("default", listenerFactory.createListener());

        UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(root.toAbsolutePath().toString());
        userManager.save(anonymous);
        serverFactory.setUserManager(userManager);

        FtpServer server = serverFactory.createServer();
        server.start();
        return server;
    }
}
