// Stand-in for Minecraft's ClientPacketListener: the client's connection to the server, there while it plays in a
// world. The stand-in's payloads travel through PacketDistributor.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {}
