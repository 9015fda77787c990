/*
 * Callbacks for a refresh and for a loaded ConversationBase.
 */
package es.fenralio.schoolmates.main.listener;

import es.fenralio.schoolmates.pm.conversation.ConversationBase;

public interface PmListener {
    void onRefresh();

    void onConversationLoaded(ConversationBase conversationBase);
}
