package nz.co.brivonix.freecampingnz.work.commands;

import nz.co.brivonix.freecampingnz.util.CloudFile;

/**
 * Downloads one image with its {@link CloudFile} into the file the cloud file names (the image
 * cache).
 */
public class ImageLoadCommand extends CommandBase {

	private CloudFile m_cloudFile;

	public ImageLoadCommand(CloudFile cloudFile) {
		m_cloudFile = cloudFile;
	}

	public String loadedImageURL() {
		return m_cloudFile.remoteUrl();
	}

	@Override
	protected int execute() {
		if (m_cloudFile.download())
			return RESULT_SUCCEEDED;
		// A failed download counts as cancelled only when the cloud file reports itself cancelled.
		return m_cloudFile.isCancelled() ? RESULT_CANCELLED : RESULT_FAILED;
	}
}
