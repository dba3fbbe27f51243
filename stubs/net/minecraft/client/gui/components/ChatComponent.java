// Stand-in for Minecraft's ChatComponent (no display here): the chat the client would show; the stand-in
// client keeps no chat lines, so there is nothing to clear.
package net.minecraft.client.gui.components;

public class ChatComponent {
    public void clearMessages(boolean clearSentMsgHistory) {
    }
}
