/*
 * Stand-in for TaCZ's BedrockModel (TaCZ is not served by any registry here): a tree of bones kept
 * by name in `modelMap`, filled as the bones are added, with the roots drawn first.
 */
package com.tacz.guns.client.model.bedrock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BedrockModel {
    protected final Map<String, ModelRendererWrapper> modelMap = new HashMap<>();
    protected final List<BedrockPart> shouldRender = new ArrayList<>();

    /** Adds a bone under the named parent, or as a root when the parent is null. */
    public BedrockPart add(BedrockPart part, String parent) {
        modelMap.put(part.name, new ModelRendererWrapper(part));
        if (parent == null) {
            shouldRender.add(part);
        } else {
            getNode(parent).addChild(part);
        }
        return part;
    }

    public BedrockPart getNode(String name) {
        ModelRendererWrapper wrapper = modelMap.get(name);
        return wrapper == null ? null : wrapper.getModelRenderer();
    }

    public List<BedrockPart> getShouldRender() {
        return shouldRender;
    }
}
