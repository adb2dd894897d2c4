/*
 * Stand-in for LR Tactical's IMeleeWeapon (the mod is not served by any registry here): marks an
 * item as a melee weapon.
 */
package me.xjqsh.lrtactical.api.item;

public interface IMeleeWeapon {
}
