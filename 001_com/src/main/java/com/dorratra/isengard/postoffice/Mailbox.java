package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.message.AMessage;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * A mailbox is how objects within the Post Office interact with each other.
 * When created, a mailbox is assigned a number within the given Post
 * Office. The mailbox can send messages to other mailboxes and receives the
 * messages the Post Office delivers to it.
 */
public abstract class Mailbox {
	private static final boolean sDebugMode = false;
	// ********************************** INSTANCE MEMBERS ******************************************

	private static final int kOpen = 1;

	private static final int kClosing = 2;

	private static final int kClosed = 3;

	private int fState = kOpen;

	/**
	 * The Post Office that this mailbox is registered with.
	 */
	private final PostOffice fPostOffice;

	/** Flag indicating whether this is a system service. Defaults to false. */
	private boolean fIsSystemService;
	private Exception fStackTraceOnCreation;

	/**
	 * The address of this mailbox within its Post Office. Created when this mailbox is registered
	 * with its Post Office.
	 */
	private Address fAddress;

	/**
	 * If this specifier is filled in, then when that Post Office becomes disconnected, this mailbox
	 * will be closed.
	 */
	private PostOfficeSpecifier fCloseOnDisconnect;

	/**
	 * The Post Office tracker registered in order to close this mailbox if the Post Office given in
	 * the closeOnPODisconnect method becomes disconnected.
	 */
	private POTracker fPOTracker;

	/**
	 * Creates a mailbox with the given number and registers it with the Post Office.
	 * 
	 * @throws MailboxInUseException
	 */
	public Mailbox(PostOffice po, int mailboxNumber) throws MailboxInUseException {
		fPostOffice = po;
		initialize(mailboxNumber);
		fPostOffice.registerNewMailbox(this, mailboxNumber);
	}

	/**
	 * Creates a mailbox whose number is assigned by the Post Office.
	 * 
	 * @param po
	 */
	public Mailbox(PostOffice po) {
		CheckParameter.notNull("Post Office", po);
		fPostOffice = po;
		int mailboxNum = fPostOffice.createNewMailbox(this);
		initialize(mailboxNum);
	}

	/**
	 * Creates a mailbox without a Post Office and without an address.
	 */
	public Mailbox() {
		fPostOffice = null;
	}

	private void initialize(int mailboxNum) {
		fIsSystemService = false;
		fAddress = new Address(fPostOffice.getSpecifier(), mailboxNum);
	}

	/**
	 * Associates an invocation handler with the address of this mailbox.
	 */
	public final void setInvocationHandler(Object invocationHandler) {
		fAddress.setInvocationHandler(invocationHandler);
	}

	public final Object getInvocationHandler() {
		return fAddress.getInvocationHandler();
	}

	/**
	 * Returns the address of this mailbox, or null if not registered yet.
	 * 
	 * @return an Address handle that points to this mailbox
	 */
	public final Address getAddress() {
		return fAddress;
	}

	/**
	 * Dumps the creation stack to stdout if one was recorded.
	 */
	public final void dumpCreationStack() {
		if (fStackTraceOnCreation != null) {
			System.out.println("Mailbox Creation Stack Trace for: " + this);
			fStackTraceOnCreation.printStackTrace();
			System.out.println("\n");
		}
	}

	/**
	 * Closes this mailbox. After this call, no other messages will be received by this mailbox.
	 */
	public void close() {
		synchronized (this) {
			if (fState != kOpen) {
				return;
			}
			fState = kClosing;
		}
		fPostOffice.closeMailbox(this);
		if (fPOTracker != null) {
			cancelPostOfficeNotification(fPOTracker);
		}
		synchronized (this) {
			fState = kClosed;
		}
	}

	/**
	 * When this Post Office becomes disconnected, the mailbox will be closed.
	 */
	public void closeOnPODisconnect(PostOfficeSpecifier spec) {
		fCloseOnDisconnect = spec;
		fPOTracker = new POTracker();
		receivePostOfficeNotification(fPOTracker);
		if (!fPostOffice.isConnectedPO(spec)) {
			close();
		}
	}

	/**
	 * Marks this mailbox as a system service.
	 */
	public final void setIsSystemService(boolean isSystemService) {
		fIsSystemService = isSystemService;
	}

	/**
	 * @see #setIsSystemService(boolean) Getter version
	 */
	public final boolean getIsSystemService() {
		return fIsSystemService;
	}

	/**
	 * Cause this mailbox to be notified of any Post Offices that become connected or disconnected
	 * to the Post Office that it's connected to.
	 */
	public final void receivePostOfficeNotification(IPostOfficeNotification handler) {
		fPostOffice.addPostOfficeNotification(handler);
	}

	/**
	 * Cancel the notification of Post Offices for the given handler.
	 */
	public final void cancelPostOfficeNotification(IPostOfficeNotification handler) {
		fPostOffice.removePostOfficeNotification(handler);
	}

	/**
	 * Get the number associated with this mailbox.
	 * 
	 * @return the mailbox number
	 */
	public final int getMailboxNumber() {
		return fAddress.getMailboxNumber();
	}

	/**
	 * Returns the Post Office that this mailbox is registered with.
	 * 
	 * @return PostOffice that this mailbox is registered with.
	 */
	public final PostOffice getPostOffice() {
		return fPostOffice;
	}

	/**
	 * Sends a Message to the destination Address. This method can be used by subclasses to send a
	 * Message to another mailbox.
	 * 
	 * @param message The message to send
	 * @param destination The Address of the destination mailbox
	 */
	public final void sendMessage(AMessage message, Address destination) throws MessageUndeliverableException {
		if (fPostOffice.isClosed() || ((fState != kOpen) && (!message.isDeliverIfClosed()))) {
			throw new MessageUndeliverableException("Outgoing mailbox is closed. Message cannot be sent");
		}
		message.setSourceAddress(getAddress());
		fPostOffice.handleMessage(message, destination);
	}

	/**
	 * This method gets called by the Post Office to pass this mailbox a message destined for it.
	 * 
	 * @param message the incoming message
	 */
	final void handleMessage(AMessage message) {
		if (fState != kClosed) {
			receiveMessage(message);
		}
	}

	/**
	 * This method must be implemented by subclasses. This method is called to pass a message
	 * destined for this mailbox to the subclass.
	 * 
	 * @param message the incoming message
	 */
	protected abstract void receiveMessage(AMessage message);

	/**
	 * Gets the feedback channel of the hub of this mailbox's Post Office, used to report errors,
	 * warnings, and messages to the user.
	 * 
	 * @return the ModuleFeedbackChannel to use
	 * @see IModuleFeedbackChannel
	 */
	protected IModuleFeedbackChannel getFeedbackChannel() {
		return fPostOffice.getPostOfficeHub().getFeedbackChannel();
	}

	@Override
	public String toString() {
		return fPostOffice.getSpecifier() + ":" + getMailboxNumber();
	}

	/**
	 * This Post Office tracker is for closing mailboxes when their relevant Post Office closes.
	 */
	private class POTracker implements IPostOfficeNotification {
		public void postOfficeAdded(PostOfficeSpecifier postOffice) {
			/* Do nothing */
		}

		public void postOfficeRemoved(PostOfficeSpecifier postOffice) {
			if (postOffice.equals(fCloseOnDisconnect)) {
				Mailbox.this.close();
			}
		}
	}
}
