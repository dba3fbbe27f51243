// Stand-in for Minecraft's Connection (the host is not available here): a network connection; none
// exists here, payloads are handed over in process.
package net.minecraft.network;

public class Connection {
}
