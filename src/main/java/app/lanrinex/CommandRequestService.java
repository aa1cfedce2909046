package app.lanrinex;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.requests.CommandExecutionRequest;
import com.talrovik.ag.storage.api.service.EntryService;
import com.talrovik.ag.storage.api.service.FileService;
import com.talrovik.ag.storage.api.service.RequestServiceImpl;

import java.io.IOException;

import app.stream.DataSource;
import app.util2.DeviceInfo;
import app.attachment.Attachment2;
import util.FileNames;
import util.FileTypes;
import storage.AttachmentStore;
import storage.ModificationRequestStore;
import storage.TableStore;

public class CommandRequestService extends RequestServiceImpl {

	public CommandRequestService(ModificationRequestStore requestStore, TableStore tableStore, AttachmentStore attachmentStore, EntryService entryService, FileService fileService, String appId) {
		super(requestStore, tableStore, attachmentStore, entryService, fileService, appId);
	}

	/**
	 * Adding command execution request to the system
	 * @param commandType Type of command
	 * @param commandCode Command code
	 * @param params Command parameters
	 * @param fileStream File stream attached to the request
	 * @param fileName File name
	 * @param user User that executing the command
	 * @param timestamp Timestamp of the command (not used)
	 * @return The request reference
	 */
	@Override
	public CommandExecutionRequest addCommandExecution(String commandType, String commandCode, String params,
			DataSource fileStream, String fileName, AgUser user, String timestamp) {
		// A missing user is replaced by a fixed placeholder user.
		if (user == null)
			user = new AgUser("-1", "mainUser", "-");
		CommandExecutionRequest request = new CommandExecutionRequest(commandType, commandCode, params, user, getDevice(), isTimeCheating());
		request.setFileName(fileName);
		// A request with a file is saved as not ready. It is marked ready only after the
		// attachment step below.
		request.setReady(fileStream == null);
		getRequestDao().save(request);

		if (fileStream != null) {
			String filename = FileNames.getFileName(fileName);
			// overly long names are replaced by a generated one
			if (filename.length() > 200) {
				filename = FileNames.generateName();
			}
			String mimeType = FileTypes.getMimeType(fileName);
			try {
				getAttachmentDao().saveAttachment(request.getId(), request.getRevision(), new Attachment2(fileStream, filename, mimeType));
			} catch (IOException e) {
				// A failed attachment is logged and reported to the caller; the request stays not ready.
				logger.error("Can't save attachment", e);
				throw new IllegalStateException("Can't save attachment", e);
			}

			// The request is re-read from storage before being rewritten as ready, because saving
			// the attachment changes the stored document.
			request = (CommandExecutionRequest) getRequestDao().getRequestById(request.getId());
			request.setReady(true);
			getRequestDao().update(request);
		}
		return request;
	}

	@Override
	public boolean isTimeCheating() {
		// Reports cheating when the device's auto-time setting is off.
		return !DeviceInfo.isAutoTimeEnabled();
	}

}
