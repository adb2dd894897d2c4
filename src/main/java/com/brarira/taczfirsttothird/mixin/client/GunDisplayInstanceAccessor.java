/*
 * Mixin accessor that exposes `GunDisplayInstance`'s `displayId` and `display` fields. Cast an
 * instance to this interface to call the getters.
 */
package com.brarira.taczfirsttothird.mixin.client;

import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.pojo.display.gun.GunDisplay;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = GunDisplayInstance.class, remap = false)
public interface GunDisplayInstanceAccessor {

    /**
     * The prefixed getter names keep these added methods from clashing with other methods on the
     * target.
     */
    @Accessor("displayId")
    ResourceLocation taczfirsttothird$getDisplayId();

    @Accessor("display")
    GunDisplay taczfirsttothird$getDisplay();
}
