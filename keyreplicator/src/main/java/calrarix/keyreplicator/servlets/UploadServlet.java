package calrarix.keyreplicator.servlets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import calrarix.keyreplicator.core.ChangelogProcessor;
import calrarix.keyreplicator.core.Constants;
import calrarix.keyreplicator.core.Replicator;

/**
 * 
 * Implements the servlet interface for recieving posted change logs to extract.
 * 
 * Move the file for extraction and processing under the channel's inbound directory.
 * 
 * 
 */
@SuppressWarnings("serial")
public class UploadServlet extends HttpServlet implements Constants {

	@Override
	protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {

		File file = (File) httpServletRequest.getAttribute("changelog");

		if (file != null) {
			String filename = httpServletRequest.getHeader("filename");
			String targetChannel = httpServletRequest.getHeader("targetchannel");
			
			Replicator rep= Replicator.getInstance(targetChannel);
			if(rep == null){
				throw new ServletException("Invalid channel");
			}

			// keep only the last path element of the posted name
			String safeName = (filename == null) ? null : new File(filename).getName();

			// move the file to the inbound extraction directory.
			File outputFile = new File(rep.getInboundDir() + "/" + safeName);

			if (!file.renameTo(outputFile)) {
				try {
					Files.move(file.toPath(), outputFile.toPath());
				} catch (IOException e) {
					rep.getLog().error("Could not rename " + file.getPath() + " to " + outputFile.getPath());
					throw new ServletException("Could not move changelog", e);
				}
			}
			ChangelogProcessor.extractInboundChangelog(targetChannel, outputFile);

		} else {
			System.out.println("No supported files attached");
		}
	}
}
