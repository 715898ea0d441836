// Stand-in for FML's IModBusEvent: events of this type are posted on the mod bus.
package net.neoforged.fml.event;

public interface IModBusEvent {}
