/*
 * Sends collected stack infos to an FTPS server. For each StackInfo it writes a text report and
 * uploads it as a file named from the package name plus the current time in milliseconds.
 * submitStackInfos copies the collection to an array and hands it to SendStackInfoTask, an
 * AsyncTask, so the network work runs off the UI thread. Each upload connects, logs in, sets the
 * protection level, switches to binary passive mode, stores the file and logs out. Any failure is
 * written to UEHTraceIt's eternal log and ends the task at once, so the remaining reports are not
 * sent.
 */
package de.elravex.trace;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public class SIS4FTP implements StackInfoSender {

	// ##### BEGINN Daten für Sending ####################

	private static String mHost = "reports.example";
	private static String mUser = "YOUR_FTP_USER";
	private static String mPsw = "YOUR_FTP_PASSWORD";
	private static String NEWLINE = "\n";
	
	// ##### ENDE Daten für Sending #######################
	
	/** Uploads each stack info as a text file to the FTPS server. */
	class SendStackInfoTask extends AsyncTask<StackInfo, Void, Void> {

		private final String packageName;

		SendStackInfoTask(String pName) {
			packageName = pName;
		}
		
		@Override
		protected Void doInBackground(StackInfo... params) {
			for (int i = 0; i < params.length; i++) {
				StackInfo aStackInfo = params[i];
				
				// The report is a few "key: value" lines, a blank line, then the stack trace lines
				// joined with newlines, encoded with the platform's default charset.
				byte[] inhalt =
						
					(new StringBuffer()
						.append("package_name:    ")
						.append(packageName)
						.append(NEWLINE)
						.append("package_version: ")
						.append(aStackInfo.getPackageVersion())
						.append(NEWLINE)
						.append("phone_model:     ")
						.append(aStackInfo.getPhoneModel())
						.append(NEWLINE)
						.append("android_version: ")
						.append(aStackInfo.getAndroidVersion())
						.append(NEWLINE)
						.append(NEWLINE)
						.append("stacktrace")
						.append(TextUtils.join("\n", aStackInfo.getStacktrace())))
						.toString().getBytes();
			    		
				FTPSClient ftpsClient = new FTPSClient();

				try {
					// A failed connect is not reported here; the reply code check below decides
					// whether to go on.
					ftpsClient.connect(mHost);
				} catch (IOException e) {
				}
				
				int reply = ftpsClient.getReplyCode();

				if (!FTPReply.isPositiveCompletion(reply)) {
					UEHTraceIt.add2EternalLog("ReplyCode = " + reply);
					try {
						ftpsClient.disconnect();
					} catch (IOException e) {
					}
					return null;
				}

				try {
					// A refused login is turned into an IOException carrying the server's reply
					// text, so it is logged by the same catch as the other failures.
					if (!ftpsClient.login(mUser, mPsw)) throw new IOException(ftpsClient.getReplyString());
					// Report and data channel are both encrypted.
					ftpsClient.execPBSZ(0);
					ftpsClient.execPROT("P");
				} catch (IOException e) {
					UEHTraceIt.add2EternalLog("login: " + e.getLocalizedMessage());
					return null;
				}
				
				try {
					// Binary mode sends the report bytes to the server unchanged.
					ftpsClient.setFileType(FTP.BINARY_FILE_TYPE);
				} catch (IOException e) {
					UEHTraceIt.add2EternalLog("setFileType: " + e.getLocalizedMessage());
					return null;
				}
			    	
				// In passive mode the client opens the data connection itself.
				ftpsClient.enterLocalPassiveMode();
				OutputStream ftpos;
				try {
					ftpos = ftpsClient
							.storeFileStream(packageName + System.currentTimeMillis() + ".txt");
					// storeFileStream gives null when the server refuses the upload. The null is
					// turned into an exception with the server's reply text.
					if (ftpos == null) throw new IOException(ftpsClient.getReplyString());
					if (inhalt.length == 0) {
						inhalt = "nothing to report".getBytes();
					}
					ftpos.write(inhalt);
					ftpos.close();
					// Reads the server's final reply for the transfer, which has to come after the
					// stream is closed and before the next command is sent.
					ftpsClient.completePendingCommand();
				} catch (IOException e) {
					UEHTraceIt.add2EternalLog(e.getLocalizedMessage());
					return null;
				}

				if (ftpsClient.isConnected()) {
					try {
						ftpsClient.logout();
						ftpsClient.disconnect();
					} catch (IOException e) {
						UEHTraceIt.add2EternalLog(e.getLocalizedMessage());
						return null;
					}
				}
			}

			return null;
		}
		
	}
	
	@Override
	public void submitStackInfos(Collection<StackInfo> col, String packageName) {
		// toArray with an empty array returns a new array of the collection's size. execute then
		// runs doInBackground on a worker thread.
		new SendStackInfoTask(packageName).execute(col.toArray(new StackInfo[0]));
	}

}
