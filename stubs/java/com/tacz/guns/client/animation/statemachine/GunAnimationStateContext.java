/*
 * Stand-in for TaCZ's GunAnimationStateContext (TaCZ is not served by any registry here): what a
 * gun's animation script reads and calls, such as popping a casing out of the gun.
 */
package com.tacz.guns.client.animation.statemachine;

import com.tacz.guns.client.model.functional.ShellRender;
import com.tacz.guns.client.resource.GunDisplayInstance;

public class GunAnimationStateContext extends ItemAnimationStateContext {
    private final GunDisplayInstance display;

    public GunAnimationStateContext(GunDisplayInstance display) {
        this.display = display;
    }

    public float getPartialTicks() {
        return partialTicks;
    }

    /** Throws a casing from the display's shell bone with the given index. */
    public void popShellFrom(int index) {
        ShellRender shell = display.getGunModel().getShellRender(index);
        if (shell != null && display.getShellEjection() != null) {
            shell.addShell(display.getShellEjection().getRandomVelocity());
        }
    }
}
