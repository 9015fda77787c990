/*
 * Contract the conversation-creation screen gives its presenter: room name, first message and type
 * selection.
 */
package es.fenralio.schoolmates.pm.view.contract;

import es.fenralio.schoolmates.ViewController;

public interface CreateConversationView extends ViewController {

	String getRoomName();
	void setRoomName(String text);
	void setTypeSelected(boolean state);
	String getFirstMessage();
	void setFirstMessage(String text);
	void finishWithResult();
	void toggleSecret();
	boolean isTypeSelected();
}
