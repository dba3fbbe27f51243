// Stand-in for Minecraft's ChatComponent (no display here): the chat lines the client shows, kept as a list.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
    }

    /** The messages shown, oldest first. */
    public List<Component> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    public void clearMessages(boolean clearSentMsgHistory) {
        messages.clear();
    }
}
