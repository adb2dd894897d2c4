/*
 * Stand-in for TaCZ's ModelRendererWrapper (TaCZ is not served by any registry here): holds one
 * bone of a bedrock model.
 */
package com.tacz.guns.client.model.bedrock;

public class ModelRendererWrapper {
    private final BedrockPart modelRenderer;

    public ModelRendererWrapper(BedrockPart modelRenderer) {
        this.modelRenderer = modelRenderer;
    }

    public BedrockPart getModelRenderer() {
        return modelRenderer;
    }
}
