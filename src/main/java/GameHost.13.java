import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameHost extends Canvas implements Runnable {

    // State fields
    private int[] eventArgs;           // event parameters
    private int actionFrames;
    public int cgIndex;                // CG index
    private boolean dialogActive;      // dialog/CG is displayed

    // Drawing resources
    private SpriteData effect;         // current effect sprite
    /**
     * This also acts as the built flag for the phase-20 particles, which are created only while it
     * is null.
     */
    private SpriteData fireEffect;     // fire effect sprite
    private Image[] cgImages;          // CG images
    private Image backgroundImage3;    // background image
    private Image[] glowImages;        // glow images

    // Particle system
    private Actor[] particles;         // particles array

    CommandText gameState;             // game state reference

    // Animation / scroll
    private int cameraY;               // vertical draw offset
    private int shakeOffset;           // horizontal draw offset, changed by screen shake
    private int animTimer;

    // Mode tracking
    static int currentMode = -1;
    private int eventIndex;
    private boolean autoAdvance;
    static int screenState = -1;
    private static int previousState = -1;

    // Counters
    private byte flashCount;
    public int mapId;
    private int elapsedTime;
    private String[] labels = null;

    // Effect state
    static int fadeAlpha = 0;
    /**
     * drawPhase only resets and reads this; the hold stages wait for it to pass 20, 10 or 3.
     */
    public static int frameCount = 0;
    static boolean paused = false;
    private int frame;
    private static int tickCounter = 0;

    private int actorId;
    private int selectedIndex;

    // Chapter script data
    public int[][] extraData;
    ChapterScript[] chapterScripts;
    private int[][] counters;
    private int encounterRate;
    private int bannerTimer;


    private int frameCounter = 0;
    private int cursorX2;
    private int startX;
    private int startY;

    private int alphaStep;
    private int scrollY;
    private int aboutLineCount = 0;

    private Entry[] entities;

    /**
     * This draws one frame of the current screen effect and steps its state. Phases assume a 240 ×
     * 320 screen and call resetActionB when they finish. Phase 0 draws nothing.
     */
    private void drawPhase(Graphics graphics, int phase) {
        GfxUtil.resetClip(graphics);


        switch (phase) {
            case 0:
                return;
            case 5: // 闪烁特效
            {
                // This starts on black and alternates every call; 11 fills (frame 0 to 10) are
                // drawn before the phase ends.
                if (frame % 2 == 0) {
                    graphics.setColor(0);
                } else {
                    graphics.setColor(0xFFFFFF);
                }
                graphics.fillRect(0, 0, 240, 320);
                frame++;
                if (frame > 10) {
                    resetActionB();
                }
                break;
            }
            case 4: // 渐变特效（根据模式切换变亮/变暗）
            {
                // Cases 4 and 9 step alphaStep in opposite directions. Here, with mapId 0,
                // dropping from 168 to 108 by 4 takes 15 calls. With a nonzero mapId, rising from
                // 0 to 50 by 5 takes 10 calls.
                if (mapId != 0) {
                    alphaStep += 5;
                    if (alphaStep >= 50) {
                        resetActionB();
                    }
                } else {
                    alphaStep -= 4;
                    if (alphaStep <= 108) {
                        resetActionB();
                    }
                }
                break;
            }
            case 6: // heixf 特效
            {
                // Every sprite phase shares effect. It is created on the first call and set back
                // to null once its animation finishes, so the next sprite phase loads its own
                // files.
                if (effect == null) {
                    effect = new SpriteData("/spr/heixf.sprite", "/spr/heixf.png");
                    effect.setAnimation(0);
                }
                // eventArgs[1] and eventArgs[2] give the effect position relative to the current
                // draw offsets.
                effect.draw(graphics, shakeOffset + eventArgs[1], cameraY + eventArgs[2]);
                effect.update();
                if (effect.finished) {
                    resetActionB();
                    effect = null;
                }
                break;
            }
            case 15: // 黑底战斗特效
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (effect == null) {
                    effect = new SpriteData("/battle/act/effect.sprite", "/battle/act/effect.png");
                    effect.setAnimation(1);
                }
                // Unlike the other sprite phases, this one ignores shakeOffset and cameraY and
                // draws at the raw event coordinates over a black screen.
                effect.draw(graphics, eventArgs[1], eventArgs[2]);
                effect.update();
                if (effect.finished) {
                    resetActionB();
                    effect = null;
                }
                break;
            }
            case 7: // 闪光特效
            {
                if (effect == null) {
                    effect = new SpriteData("/spr/flash.sprite", "/spr/flash.png");
                }
                effect.draw(graphics, shakeOffset + eventArgs[1], cameraY + eventArgs[2]);
                effect.update();
                if (effect.finished) {
                    resetActionB();
                    effect = null;
                }
                break;
            }
            case 11: // 战斗特效 11
            {
                if (effect == null) {
                    effect = new SpriteData("/battle/effect/11.sprite", "/battle/effect/11.png");
                    effect.setAnimation(2);
                }
                effect.draw(graphics, shakeOffset + eventArgs[1], cameraY + eventArgs[2]);
                effect.update();
                if (effect.finished) {
                    resetActionB();
                    effect = null;
                }
                break;
            }
            case 8: // jg 特效
            {
                if (effect == null) {
                    effect = new SpriteData("/spr/jg.sprite", "/spr/jg.png");
                    effect.setAnimation(0);
                }
                effect.draw(graphics, shakeOffset + eventArgs[1], cameraY + eventArgs[2]);
                effect.update();
                if (effect.finished) {
                    resetActionB();
                    effect = null;
                }
                break;
            }
            case 22: // shengqi 特效
            {
                if (effect == null) {
                    effect = new SpriteData("/spr/shengqi.sprite", "/spr/shengqi.png");
                    effect.setAnimation(0);
                }
                effect.draw(graphics, shakeOffset + eventArgs[1], cameraY + eventArgs[2]);
                effect.update();
                if (effect.finished) {
                    resetActionB();
                    effect = null;
                }
                break;
            }
            case 12: // 战斗特效动画 22
            {
                if (effect == null) {
                    effect = new SpriteData("/battle/act/effect.sprite", "/battle/act/effect.png");
                    effect.setAnimation(22);
                }
                effect.draw(graphics, shakeOffset + eventArgs[1], cameraY + eventArgs[2]);
                effect.update();
                if (effect.finished) {
                    resetActionB();
                    effect = null;
                }
                break;
            }
            case 1: // 黑屏显示
            {
                GfxUtil.resetClip(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                resetActionB();
                break;
            }
            case 2: // 白屏
            {

                // This phase never calls resetActionB, so it keeps filling white on every call.
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 240, 320);
                break;
            }
            case 3: // 屏幕震荡
            {
                if (frame % 2 == 0) {
                    // Even frames move left 2 and odd frames move right 2. The phase ends after 12
                    // steps (frame 0 to 11), six each way, so shakeOffset ends where it began.
                    shakeOffset -= 2;
                } else {
                    shakeOffset += 2;
                }
                frame++;
                if (frame > 11) {
                    resetActionB();
                }
                break;
            }
            case 9: // 渐变（根据模式切换方向）
            {
                // With a nonzero mapId, 10 steps of 5 take alphaStep from 50 to 0. With mapId 0 it
                // climbs by 4 until it reaches 168.
                if (mapId != 0) {
                    alphaStep -= 5;
                    if (alphaStep <= 0) {
                        resetActionB();
                    }
                } else {
                    alphaStep += 4;
                    if (alphaStep >= 168) {
                        resetActionB();
                    }
                }
                break;
            }
            case 10: // 黑屏淡出
                // The fade is drawn with the current value before it is stepped. From 255, steps
                // of 10 end the phase on the 26th call with fadeAlpha at -5.
                drawFade(graphics, 0, 0, 0, 240, 320);
                fadeAlpha -= 10;
                if (fadeAlpha <= 0) {
                    resetActionB();
                }
                break;
            case 13: // 黑屏淡入
                // From 0, steps of 10 end this phase on the 26th call with fadeAlpha at 260.
                drawFade(graphics, 0, 0, 0, 240, 320);
                fadeAlpha += 10;
                if (fadeAlpha >= 255) {
                    resetActionB();
                }
                break;
            case 14: // CG演出
            {
                // 结局字幕
                if (cgIndex == 41) {
                    if (frame == 0 || frame == 1 || frame == 2) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setColor(0xFFFFFF);
                        graphics.drawString("《魔剑仙侠传》终!", 240 / 2, 138, Graphics.TOP | Graphics.HCENTER);
                        drawFade(graphics, 0, 0, 0, 240, 320);
                        if (frame == 0) {
                            // From 0, steps of 15 reach 255 exactly in 17 calls (17 × 15 = 255),
                            // so the fade-out below also lands on 0 with no remainder.
                            if (fadeAlpha < 255) {
                                fadeAlpha += 15;
                            } else {
                                fadeAlpha = 255;
                                frameCount = 0;
                                frame++;
                            }
                        }
                        if (frame == 1) {
                            if (frameCount > 20) {
                                frame++;
                            }
                        }
                        if (frame == 2) {
                            if (fadeAlpha > 0) {
                                fadeAlpha -= 15;
                            } else {
                                fadeAlpha = 0;
                                dialogActive = false;
                                // Unlike the other captions, the ending caption clears
                                // dialogActive and switches to screen 2 instead of calling
                                // resetActionB.
                                setScreen(2);
                            }
                        }
                    }

                }
                // 过场字幕
                if (cgIndex == 50 || cgIndex == 11) {
                    if (frame == 0 || frame == 1 || frame == 2) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setColor(0xFFFFFF);
                        if (cgIndex == 50) {
                            graphics.drawString("此时，羲和派内...", 240 / 2, 138, Graphics.TOP | Graphics.HCENTER);
                        } else if (cgIndex == 11) {
                            graphics.drawString("天渐渐黑了下来...", 240 / 2, 138, Graphics.TOP | Graphics.HCENTER);
                        }
                        drawFade(graphics, 0, 0, 0, 240, 320);
                        if (frame == 0) {
                            if (fadeAlpha < 255) {
                                fadeAlpha += 15;
                            } else {
                                fadeAlpha = 255;
                                frameCount = 0;
                                frame++;
                            }
                        }
                        if (frame == 1) {
                            if (frameCount > 20) {
                                frame++;
                            }
                        }
                        if (frame == 2) {
                            if (fadeAlpha > 0) {
                                fadeAlpha -= 15;
                            } else {
                                resetActionB();
                            }
                        }
                    }

                }
                // 开场CG
                if (cgIndex == 1) {
                    // 加载两张图片
                    if (frame == 0) {
                        // Loading happens only in stage 0, so the two images are read once per
                        // play.
                        cgImages = new Image[2];
                        cgImages[0] = GfxUtil.loadImage("/cg/ccc0.png");
                        cgImages[1] = GfxUtil.loadImage("/cg/ccc1.png");
                        scrollY = 0;
                        frame++;
                        frameCount = 0;
                    }
                    // 第1张图片逐步下移
                    if (frame == 1) {
                        // The black bars leave only rows 112 to 207 visible, a 96-pixel band. The
                        // image top starts at -112 and moves 4 pixels a call until scrollY hits
                        // 224, 56 calls later, which puts it at 112.
                        graphics.drawImage(cgImages[0], 0, scrollY - 112, 0);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 112);
                        graphics.fillRect(0, 112 + 96, 240, 112);
                        scrollY += 4;
                        if (scrollY >= 224) {
                            scrollY = 224;
                            frameCount = 0;
                            frame++;
                        }
                    }
                    if (frame == 2) {
                        graphics.drawImage(cgImages[0], 0, scrollY - 112, 0);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 112);
                        graphics.fillRect(0, 112 + 96, 240, 112);
                        if (frameCount > 10) {
                            frameCount = 0;
                            frame++;
                        }

                    }
                    if (frame == 3) {
                        GfxUtil.drawBlurred(cgImages[0], graphics, 0, 0, cgImages[0].getWidth(), 96, 90 + 21, 0, 3);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 112);
                        graphics.fillRect(0, 112 + 96, 240, 112);
                        if (frameCount > 3) {
                            frameCount = 0;
                            frame++;
                        }
                    }
                    // 在第1张之上叠加第2张图片
                    if (frame == 4) {
                        GfxUtil.drawBlurred(cgImages[0], graphics, 0, 0, cgImages[0].getWidth(), 96, 90 + 21, 0, 3);
                        graphics.drawImage(cgImages[1], 0, scrollY - 112, 0);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 112);
                        graphics.fillRect(0, 112 + 96, 240, 112);
                        if (frameCount > 3) {
                            frameCount = 0;
                            frame++;
                        }
                    }
                    // 释放资源
                    if (frame == 5) {
                        // The images are dropped and a collection is requested once the opening CG
                        // is over.
                        resetActionB();
                        cgImages = null;
                        System.gc();
                    }

                    // 闪回剧情
                    if (frame == 9 || frame == 10 || frame == 11) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setColor(0xFFFFFF);
                        graphics.drawString("他自己倒是无所谓，", 240 / 2, 138, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("反正也总是一个人，", 240 / 2, 160, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("自由自在惯了。", 240 / 2, 182, Graphics.TOP | Graphics.HCENTER);
                        drawFade(graphics, 0, 0, 0, 240, 320);
                        if (frame == 9) {
                            if (fadeAlpha < 255) {
                                fadeAlpha += 15;
                            } else {
                                fadeAlpha = 255;
                                frameCount = 0;
                                frame++;
                            }

                        }
                        if (frame == 10) {
                            if (frameCount > 20) {
                                frame++;
                            }
                        }
                        if (frame == 11) {
                            if (fadeAlpha > 0) {
                                fadeAlpha -= 15;
                            } else {
                                fadeAlpha = 0;
                                frame++;
                            }
                        }
                    }
                    // 话说
                    if (frame == 12 || frame == 13 || frame == 14) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setColor(0xFFFFFF);
                        graphics.drawString("话说这天是他一个", 240 / 2, 138, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("月来第一次来上学", 240 / 2, 160, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("......", 240 / 2, 182, Graphics.TOP | Graphics.HCENTER);
                        drawFade(graphics, 0, 0, 0, 240, 320);
                        if (frame == 12) {
                            if (fadeAlpha < 255) {
                                fadeAlpha += 15;
                            } else {
                                fadeAlpha = 255;
                                frame++;
                                frameCount = 0;
                            }

                        }
                        if (frame == 13) {
                            if (frameCount > 20) {
                                frame++;
                            }
                        }
                        if (frame == 14) {
                            if (fadeAlpha > 0) {
                                fadeAlpha -= 15;
                            } else {
                                fadeAlpha = 0;
                                resetActionB();
                            }
                        }
                    }

                }
                break;
            }
            case 16: // 闪白渐变
                drawFade(graphics, 0xFFFFFF, 0, 0, 240, 320);
                fadeAlpha -= 10;
                if (fadeAlpha <= 0) {
                    resetActionB();
                }
                break;
            case 17: // 过渡动画
                // This is set on every call while the transition plays. A false return from
                // Transition.play ends the phase.
                alphaStep = 30;
                if (!Transition.play(graphics, true, true, 3, 0, 0, 320, 320, 0, 3, 20)) {
                    resetActionB();
                }
                break;
            case 18: // 过渡动画（第二种）
                if (!Transition.play(graphics, true, false, 3, 0, 0, 320, 320, 0, 3, 20)) {
                    resetActionB();
                }
                break;
            case 19: // 设置 alphaStep 后结束
                alphaStep = 30;
                resetActionB();
                break;
            case 20: // 火花飘落粒子
            {
                if (fireEffect == null) {
                    fireEffect = new SpriteData("/spr/fire.sprite", "/spr/fire.png");
                    particles = new Actor[30];
                    int cx = 0;
                    for (int i = 0; i < particles.length; i++) {
                        cx = Math.abs(GfxUtil.randomInt(0, 240));
                        particles[i] = new Actor(fireEffect, 0, cx, 200);
                        particles[i].setAction(Math.abs(GfxUtil.randomInt(0, 3)));
                        particles[i].moveStepX = GfxUtil.randomInt(-5, 5);
                        particles[i].moveStepY = 0;
                    }
                    // Only particle 0 starts with a downward speed. The rest fall only after the
                    // previous particle's roll hands them one.
                    particles[0].moveStepY = Math.abs(GfxUtil.randomInt(1, 5));
                }
                // 画
                for (int i = 0; i < particles.length; i++) {
                    particles[i].draw(graphics, shakeOffset, cameraY);
                }
                // 动
                for (int i = 0; i < particles.length; i++) {
                    particles[i].posX += particles[i].moveStepX;
                    particles[i].posY += particles[i].moveStepY;
                    particles[i].animTicks = Math.abs(GfxUtil.randomInt(0, 16));
                    // When a particle's roll exceeds 15 it gets a new sideways step. It also gives
                    // the next particle a fall speed from randomInt(1, 5), with the last particle
                    // handing it to particle 0.
                    if (particles[i].animTicks > 15) {
                        particles[i].moveStepX = GfxUtil.randomInt(-5, 5);
                        particles[i].animTicks = 0;
                        if (i < particles.length - 1) {
                            particles[i + 1].moveStepY = Math.abs(GfxUtil.randomInt(1, 5));
                        } else if (i == particles.length - 1) {
                            particles[0].moveStepY = Math.abs(GfxUtil.randomInt(1, 5));
                        }
                    }
                    // Particles that pass y 520 (240 * 2 + 40) restart at the top with zero speed.
                    // They wait for a neighbour's roll to start them falling again.
                    if (particles[i].posY > 240 * 2 + 40) {
                        particles[i].posY = 0;
                        particles[i].posX = Math.abs(GfxUtil.randomInt(0, 240));
                        particles[i].moveStepX = 0;
                        particles[i].moveStepY = 0;
                        particles[i].animTicks = 0;
                    }
                    particles[i].update();
                }
                break;
            }
            case 21: // 光芒闪切
            {
                if (glowImages == null) {
                    glowImages = new Image[4];
                    for (int i = 0; i < glowImages.length; i++) {
                        glowImages[i] = GfxUtil.loadImage("/spr/guang"
                                + i + ".png");
                    }
                }
                // flashCount is bumped before the tests. Calls 1–2 only dim the screen, calls 3–4
                // draw glow images 2 then 0, and calls 5–6 draw 3 then 1. Calls 7–8 fill white,
                // and call 9 resets the count and drops the images.
                flashCount++;
                // This is forced to 100 on every call, so any earlier fade level is overwritten
                // while this phase runs.
                fadeAlpha = 100;
                drawFade(graphics, 0, 0, 0, 240, 320);
                if (flashCount >= 2) {
                    if (flashCount >= 3 && flashCount < 5) {
                        graphics.drawImage(glowImages[2], shakeOffset + eventArgs[1],
                                cameraY + eventArgs[2], Graphics.HCENTER | Graphics.VCENTER);
                        graphics.drawImage(glowImages[0], shakeOffset + eventArgs[1],
                                cameraY + eventArgs[2], Graphics.HCENTER | Graphics.VCENTER);
                    } else if (flashCount >= 5 && flashCount < 7) {
                        graphics.drawImage(glowImages[3], shakeOffset + eventArgs[1],
                                cameraY + eventArgs[2], Graphics.HCENTER | Graphics.VCENTER);
                        graphics.drawImage(glowImages[1], shakeOffset + eventArgs[1],
                                cameraY + eventArgs[2], Graphics.HCENTER | Graphics.VCENTER);
                    } else if (flashCount >= 7 && flashCount < 9) {
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(0, 0, 240, 320);
                    } else if (flashCount >= 9) {
                        flashCount = 0;
                        resetActionB();
                        glowImages = null;
                    }
                }
                break;
            }
        }
    }

    private void resetScene() {
        backgroundImage3 = null;
        frame = 0;
        autoAdvance = false;
    }

    /**
     * Resets the scene and moves on according to {@code bannerTimer}.
     *
     */
    private void advanceMode() {

        // Only values 0 and 1 are handled; any other bannerTimer leaves the scene untouched.
        switch (bannerTimer) {
            // 场景转换

            case 0:
                resetScene();
                eventIndex++;
                screenState = 11;
                break;
            case 1:
                frameCounter = 0;
                actorId = 1;
                resetScene();
                setScreen(48);
        }
    }

    /**
     * Finds the unfinished chapter script on the current map whose target matches the given value.
     *
     * @param index the target value to search for
     * @return the index of the matching chapter script, or -1 if not found
     */
    private int findEffectIndex(int index) {
        if (chapterScripts == null) {
            return -1;
        }
        // The first match in array order is returned. Kind-5 scripts that are not fixed match on
        // gateMap and gateValue. All others, including fixed kind 5, match on spawnMap and spawnX.
        // A script whose step has reached the length of its event table row never matches.
        for (int i = 0; i < chapterScripts.length; i++) {
            if (!chapterScripts[i].finished) {
                if (!chapterScripts[i].fixed && chapterScripts[i].kind == 5) {
                    if (chapterScripts[i].gateMap == mapId
                            && chapterScripts[i].gateValue == index
                            && chapterScripts[i].step < EventData.eventTable[chapterScripts[i].eventId].length) {
                        return i;
                    }
                } else if (chapterScripts[i].spawnMap == mapId && chapterScripts[i].spawnX == index
                        && chapterScripts[i].step < EventData.eventTable[chapterScripts[i].eventId].length) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Resets chapter script entries from the counters array, carrying over the current count.
     */
    private void rebuildEffects() {
        // Each live script's count is saved into column 2 before the array is replaced, so the
        // rebuilt scripts start from the old counts. If chapterScripts is present it must have at
        // least counters.length entries.
        for (int i = 0; i < counters.length; i++) {
            if (chapterScripts != null && chapterScripts[i] != null) {
                counters[i][2] = chapterScripts[i].count;
            }
        }
        chapterScripts = new ChapterScript[counters.length];
        for (int i = 0; i < counters.length; i++) {
            chapterScripts[i] = new ChapterScript(i, counters[i][0], counters[i][2]);
            // The returned lines are dropped. The call is made because it also refreshes count for
            // item and pet scripts.
            buildStatusText(i);
        }
    }

    /**
     * Adds or updates a map entry in the extraData table.
     *
     * @param key   the key identifier
     * @param value the value to store
     */
    private void setTableEntry(int key, int value) {
        // The first entry creates a one-row table.
        if (extraData == null) {
            extraData = new int[1][2];
            extraData[0][0] = key;
            extraData[0][1] = value;
            return;
        }
        boolean updated = false;
        // Keys stay unique, because an existing key has its value overwritten rather than getting
        // a second row.
        for (int row = 0; row < extraData.length; row++) {
            if (extraData[row][0] == key) {
                extraData[row][1] = value;
                updated = true;
                break;
            }
        }
        if (!updated) {
            // A new key grows the table by one row through a temporary copy, keeping the existing
            // order. For example, three rows plus a new key give four rows with the new key at
            // index 3.
            int[][] table = new int[extraData.length][2];
            for (int row = 0; row < table.length; row++) {
                System.arraycopy(extraData[row], 0, table[row], 0, extraData[row].length);
            }
            extraData = new int[table.length + 1][2];
            for (int row = 0; row < table.length; row++) {
                System.arraycopy(table[row], 0, extraData[row], 0, table[row].length);
            }
            extraData[table.length][0] = key;
            extraData[table.length][1] = value;
        }
    }

    /**
     * Builds the status display text for a chapter script based on its kind.
     *
     * @param scriptIndex the index of the chapter script
     * @return the formatted status text lines, or null for an unhandled kind
     */
    public final String[] buildStatusText(int scriptIndex) {
        String[] statusLines = null;
        // Finished scripts always read 已完成 whatever their kind. Unfinished scripts of a kind other
        // than 0, 1, 2, 3 or 5 return null.
        if (!chapterScripts[scriptIndex].finished) {
            switch (chapterScripts[scriptIndex].kind) {
                case 1:
                    // 击杀数
                    statusLines = GfxUtil.wrapText("已杀" + chapterScripts[scriptIndex].count + "个", 80);
                    break;
                case 0:
                    // 银两数
                    statusLines = GfxUtil.wrapText("已有" + gameState.gold + "钱", 80);
                    break;
                case 5:
                    // 寻找
                    statusLines = GfxUtil.wrapText("未找到", 80);
                    break;
                case 3:
                    // 道具数
                    if (gameState.player.items != null) {
                        if (gameState.player.findItemIndex(chapterScripts[scriptIndex].gateMap, 0) >= 0) {
                            chapterScripts[scriptIndex].count = gameState.player.items[gameState.player.findItemIndex(chapterScripts[scriptIndex].gateMap, 0)].count;
                        } else {
                            chapterScripts[scriptIndex].count = 0;
                        }
                    } else {
                        chapterScripts[scriptIndex].count = 0;
                    }
                    statusLines = GfxUtil.wrapText("已有" + chapterScripts[scriptIndex].count + "个", 80);
                    break;
                case 2:
                    // 宠物数
                    if (gameState.player.pets != null) {
                        if (gameState.player.findPetIndex(chapterScripts[scriptIndex].gateMap) >= 0) {
                            chapterScripts[scriptIndex].count = gameState.player.pets[gameState.player.findPetIndex(chapterScripts[scriptIndex].gateMap)].level;
                        } else {
                            chapterScripts[scriptIndex].count = 0;
                        }
                    } else {
                        chapterScripts[scriptIndex].count = 0;
                    }
                    statusLines = GfxUtil.wrapText("已有" + chapterScripts[scriptIndex].count + "个", 80);
                    break;
            }
        } else {
            statusLines = GfxUtil.wrapText("已完成", 80);
        }
        return statusLines;
    }


}
