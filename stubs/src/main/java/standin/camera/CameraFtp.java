/*
 * Stand-in for the dash camera's FTP service: an Apache FtpServer on the loopback address, one
 * user "root" with an empty password and write rights, its home the camera's recordings folder
 * (passive mode, binary, REST, LIST, DELE, STOR, RNFR/RNTO as the app uses them).
 */
package standin.camera;

import com.solronix.finevu2.util.Logger;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class CameraFtp {

    private static final String TAG = "CameraFtp";

    private final FtpServer mServer;
    private final Listener mListener;

    /**
     * onDisconnect runs each time an FTP client goes away.
     */
    CameraFtp(String host, int port, File root, final Runnable onDisconnect) throws IOException {
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress(host);
        listenerFactory.setPort(port);
        DataConnectionConfigurationFactory dataFactory = new DataConnectionConfigurationFactory();
        dataFactory.setPassiveAddress(host);
        dataFactory.setPassiveExternalAddress(host);
        listenerFactory.setDataConnectionConfiguration(dataFactory.createDataConnectionConfiguration());
        mListener = listenerFactory.createListener();

        FtpServerFactory serverFactory = new FtpServerFactory();
        serverFactory.addListener("default", mListener);

        Map<String, Ftplet> ftplets = new HashMap<>();
        ftplets.put("camera", new DefaultFtplet() {
            @Override
            public FtpletResult onDisconnect(FtpSession session) throws FtpException, IOException {
                Logger.d(TAG, "FTP client gone");
                onDisconnect.run();
                return super.onDisconnect(session);
            }
        });
        serverFactory.setFtplets(ftplets);

        try {
            UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
            BaseUser user = new BaseUser();
            user.setName("root");
            user.setPassword("");
            user.setHomeDirectory(root.getAbsolutePath());
            user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
            userManager.save(user);
            serverFactory.setUserManager(userManager);

            mServer = serverFactory.createServer();
            mServer.start();
        } catch (FtpException e) {
            throw new IOException(e);
        }
        Logger.d(TAG, "FTP on " + host + ":" + mListener.getPort() + ", root " + root);
    }

    int getPort() {
        return mListener.getPort();
    }

    void stop() {
        mServer.stop();
    }
}
