/*
 * Downloads the content at a URL and uploads it over SFTP as myFile.txt, with main printing a
 * greeting and then running one upload. The URL and host come from the download.url and sftp.host
 * system properties when set, else from built-in defaults, and the server key is checked against
 * known_hosts in the user's .ssh directory.
 */
package com.miverex.canvas.tutortrac;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.net.URL;
import java.net.URLConnection;

public class App 
{
    public void writeFtp(){
        
   
        Session session = null;
        Channel channel = null;
        ChannelSftp c = null;

        JSch jsch = new JSch();

      
        String defaultSSHDir = System.getProperty("user.home") + "/.ssh";

        try {
            // The body is not fetched here; the connection is first read when put pulls from its
            // input stream.
            URL url = new URL(System.getProperty("download.url", "https://files.example/files/888727/download?download_frd=1&verifier=VERIFIER_PLACEHOLDER"));
            URLConnection connection = url.openConnection();
      
            String knownHosts = defaultSSHDir + "/known_hosts";
            System.out.println(defaultSSHDir);
            System.out.println(knownHosts);
            jsch.setKnownHosts(knownHosts);
            session = jsch.getSession("sftp-user", System.getProperty("sftp.host", "203.0.113.10"), 22);
            session.setPassword("PASSWORD_PLACEHOLDER");
            session.connect();
            System.out.println(session.getServerVersion());
            channel = session.openChannel("sftp");
            channel.connect();
            // Execute sftp commands
            c = (ChannelSftp) channel;
            // The upload name below is relative, so the file lands in the directory chosen here.
            c.cd("//");
            c.put(connection.getInputStream(),"myFile.txt");
        } catch (Exception e) {
            // Errors are only printed, so main returns normally whether or not the upload worked.
            e.printStackTrace();
        } finally {
            if (session != null) session.disconnect();
        }
    }

    public static void main( String[] args )
    {
        System.out.println( "Hello World!" );
        App classTest = new App();
        classTest.writeFtp();
    }
}
