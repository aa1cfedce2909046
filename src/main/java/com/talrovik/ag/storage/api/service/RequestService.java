/*
 * Declares request-level operations, each tied to the acting AgUser: creating, updating and
 * deleting entries, and recording command executions, remote confirmations and reports.
 * ModifyRequestState is a mutable value that pairs a request id with a StateInfo and a touched
 * flag. StateInfo tells whether the target does not exist, has been deleted, or is in progress.
 */
package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.entity.requests.CommandExecutionRequest;
import com.talrovik.ag.storage.api.entity.requests.CreateEntryRequest;
import com.talrovik.ag.storage.api.entity.requests.UpdateEntryRequest;

import app.stream.DataSource;
import app.table.error.EntryDeleteException;
import app.table.error.MessageException;
import app.table.error.NamedException;
import app.table.error.NamedSetException;
import app.table.error.TableException;

import java.util.Map;

public interface RequestService {

	CommandExecutionRequest addCommandExecution(String commandName, String tableId, String rowId, DataSource data, String commandType, AgUser agUser,
			String token);

	/**
	 * This overload takes table metadata and a token and returns a request object, while the
	 * table-id overload below returns a String.
	 */
	CreateEntryRequest addEntry(Table metadata, Map<String, Object> values, AgUser agUser, String token) throws TableException, NamedException;

	String addEntry(String tableId, Map<String, Object> values, AgUser agUser) throws TableException, NamedException, MessageException;

	void addRemoteConfirmRequest(String remoteRequestId, String tableId, String rowId, String column, String login, String address,
										String phoneNumber, String px, AgUser agUser);

	void addReport(String rowId, String name, AgUser agUser);

	/**
	 * Deletion reports failure through two checked exceptions, EntryDeleteException and
	 * NamedSetException.
	 */
	void deleteEntryById(String entryId, AgUser agUser) throws EntryDeleteException, NamedSetException;

	UpdateEntryRequest updateEntryValues(String tableId, String rowid, Map<String, Object> value, AgUser agUser, String requestId)
			throws TableException, EntryDeleteException, NamedException, MessageException;

	/**
	 * Mutable value type whose equality and hash use all three fields, so changing a field while
	 * the object is in a hash set or used as a map key makes it unreachable there.
	 */
	public static class ModifyRequestState {

		private String id;

		private StateInfo stateInfo;
		/**
		 * Besides its accessors, touched is used only in equals, hashCode and toString.
		 */
		private boolean touched;

		public ModifyRequestState(String id, StateInfo stateInfo, boolean touched) {
			this.id = id;
			this.stateInfo = stateInfo;
			this.touched = touched;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof RequestService.ModifyRequestState)) {
				return false;
			}
			final RequestService.ModifyRequestState other = (RequestService.ModifyRequestState) o;
			// Checking canEqual lets a subclass that overrides it refuse equality, which keeps
			// equals symmetric across the hierarchy.
			if (!other.canEqual(this)) {
				return false;
			}
			// The cheap boolean comparison runs first, followed by null-safe comparisons of the id
			// and the state.
			if (this.isTouched() != other.isTouched()) {
				return false;
			}
			final Object this$id = this.getId();
			final Object other$id = other.getId();
			if (this$id == null ? other$id != null : !this$id.equals(other$id)) {
				return false;
			}
			final Object this$stateInfo = this.getStateInfo();
			final Object other$stateInfo = other.getStateInfo();
			if (this$stateInfo == null ? other$stateInfo != null : !this$stateInfo.equals(other$stateInfo)) {
				return false;
			}
			return true;
		}

		public String getId() {
			return this.id;
		}

		public RequestService.StateInfo getStateInfo() {
			return this.stateInfo;
		}

		@Override
		public int hashCode() {
			// Example: touched true with a null id and a null state gives ((1*59+79)*59+43)*59+43
			// = 482958.
			final int PRIME = 59;
			int result = 1;
			result = result * PRIME + (this.isTouched() ? 79 : 97);
			final Object $id = this.getId();
			result = result * PRIME + ($id == null ? 43 : $id.hashCode());
			final Object $stateInfo = this.getStateInfo();
			result = result * PRIME + ($stateInfo == null ? 43 : $stateInfo.hashCode());
			return result;
		}

		public boolean isTouched() {
			return this.touched;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setStateInfo(RequestService.StateInfo stateInfo) {
			this.stateInfo = stateInfo;
		}

		public void setTouched(boolean touched) {
			this.touched = touched;
		}

		@Override
		public String toString() {
			return "RequestService.ModifyRequestState(id=" + this.getId() + ", stateInfo=" + this.getStateInfo() + ", touched="
					+ this.isTouched() + ")";
		}

		/**
		 * Subclasses that add fields should override this so that they do not compare equal to a
		 * plain instance.
		 */
		protected boolean canEqual(Object other) {
			return other instanceof RequestService.ModifyRequestState;
		}
	}

	/**
	 * Describes the target of a modify request: it does not exist, it has been deleted, or it is
	 * in progress.
	 */
	public static enum StateInfo {
		DOES_NOT_EXIST, DELETED, IN_PROGRESS
	}

}
