/*
 * Mixin accessor that exposes `BedrockModel`'s bone map, `modelMap`, keyed by bone name. Cast a
 * model to this interface (through Object) to call the getter.
 */
package com.brarira.taczfirsttothird.mixin.client;

import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.ModelRendererWrapper;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = BedrockModel.class, remap = false)
public interface BedrockModelAccessor {

    @Accessor("modelMap")
    Map<String, ModelRendererWrapper> taczfirsttothird$getModelMap();
}
