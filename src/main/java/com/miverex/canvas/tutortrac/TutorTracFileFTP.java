/*
 * A Synapse mediator that copies a file from a web address to an SFTP server. It reads the
 * download URL, file name, host, user, password and remote directory from message-context
 * properties, streams the URL's body into filename.csv under that directory, and sets
 * ClassMediatorResponse to SUCCESS once the upload returns.
 */
package com.miverex.canvas.tutortrac;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

public class TutorTracFileFTP extends AbstractMediator {


    /**
     * Returns true on every path, so the mediation flow continues even when the upload fails; a
     * failure leaves ClassMediatorResponse unset by this call.
     */
    public boolean mediate(MessageContext context){
        String fileDownloadURL, filename, SFTPHOST, SFTPUSER, SFTPPASS, FileLocation;

        fileDownloadURL = (String) context.getProperty("httpendpointurl");
        filename = (String) context.getProperty("filename");
        SFTPHOST = (String) context.getProperty("host");
        // The port is fixed; only the host comes from the context.
        int SFTPPORT = 22;
        SFTPUSER = (String) context.getProperty("usernm");
        SFTPPASS = (String) context.getProperty("Password");
        FileLocation = (String) context.getProperty("filePath");

        Session session = null;
        Channel channel = null;
        ChannelSftp c = null;
        BufferedReader in = null;

        System.out.println(" URL::::  "+ fileDownloadURL);
        System.out.println(" filename::::  "+ filename);
        System.out.println(" FileLocation::::  "+ FileLocation);
        JSch jsch = new JSch();

        
        try {
            URL url = new URL(fileDownloadURL);
            URLConnection connection = url.openConnection();
            in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
            
            jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
            session = jsch.getSession(SFTPUSER, SFTPHOST, SFTPPORT);
            session.setPassword(SFTPPASS);

            // With strict checking, connect fails unless the host's key is already in the
            // known_hosts file set above.
            session.setConfig("StrictHostKeyChecking","yes");
            session.connect();

            channel = session.openChannel("sftp");
            channel.connect();
            // Execute sftp commands
            c = (ChannelSftp) channel;
            c.cd(FileLocation);
            // A filename of "report" is stored as "report.csv" in the directory selected by cd.
            c.put(connection.getInputStream(), filename+".csv");
            System.out.println(filename +" Printed");
            context.setProperty("ClassMediatorResponse", "SUCCESS");
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (session != null) session.disconnect();
            // Close errors are ignored; on the success path the reader was already closed inside
            // the try.
            try { if (in != null) in.close(); } catch (Exception e) { }
        }
        return true;
    }
}
