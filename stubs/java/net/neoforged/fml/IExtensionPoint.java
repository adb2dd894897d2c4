/*
 * Stand-in for NeoForge's IExtensionPoint (NeoForge is not served by any registry here): something
 * a mod hands to the loader through its container.
 */
package net.neoforged.fml;

public interface IExtensionPoint {
}
