/*
 * Holds two sprites for a role screen: a fixed role sprite with its own sheet and a weapon preview
 * built from the sheet passed in. switchWeapon cycles index through battleScene.weaponIds, writes
 * GameState.currentWeapon and rebuilds the preview. updatePreview only changes the preview's
 * frame.
 */
package com.gs.zidan;

import com.zaldarel.Layer;

public final class RoleSelector {
    Layer spriteSheet;
    GameView gameView;
    public int index;
    Unit previewSprite;
    Unit roleSprite;

    public RoleSelector(GameView gameView, Layer spriteSheet) {
        this.gameView = gameView;
        this.roleSprite = new Unit();

        // The role sprite loads its own sheet and image rather than using the passed spriteSheet.
        Layer sp = Layer.load("/spx/role.sprite");
        sp.setImage("/spx/role.png");
        this.roleSprite.init(sp, 0, 0, 430, 466);

        this.spriteSheet = spriteSheet;
        this.previewSprite = new Unit();
        // The preview starts from getWeaponData(0) at 410,290, the same call that switchWeapon
        // repeats.
        this.previewSprite.init(spriteSheet, -1, GameState.getWeaponData(0), 410, 290);
        this.index = 0;
    }

    /**
     * Type 0 uses getWeaponData(0); any other type uses getWeaponData(1). It does nothing before the
     * preview exists.
     */
    public final void updatePreview(int animation) {
        if(this.previewSprite == null) {
            return;
        }

        int frame = 0;
        
        if(animation == 0) 
        	frame = GameState.getWeaponData(0);
        else 
        	frame = GameState.getWeaponData(1);
        
        this.previewSprite.setFrame(frame, -1);
    }

    public final void switchWeapon(boolean forward) {
        // forward steps index down and wraps to the last weapon, while backward steps up and wraps
        // to 0. With three weapons, forward from 0 gives 2.
        if(forward) {
            --this.index;
            if(this.index < 0) {
                this.index = this.gameView.battleScene.weaponIds.length - 1;
            }
        }
        else {
            ++this.index;
            if(this.index > this.gameView.battleScene.weaponIds.length - 1) {
                this.index = 0;
            }
        }

        // The preview is rebuilt for the new weapon with the same sheet and position, and takes
        // angle from roleSprite.
        GameState.currentWeapon = this.gameView.battleScene.weaponIds[this.index];
        this.previewSprite = new Unit();
        this.previewSprite.init(this.spriteSheet, -1, GameState.getWeaponData(0), 410, 290);
        this.previewSprite.angle = this.roleSprite.angle;
    }
}
