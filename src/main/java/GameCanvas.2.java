/*
 * Draws a 240x270 game screen from a static state machine and prepares game data. paint checks the
 * pause flag first and returns early if it is set. Otherwise it switches on currentMode, and in
 * mode 3 also on subState, to draw that screen. It then layers the shared DrawUtil overlay, the
 * bottom-corner hint images, an optional black mask and finally the TouchKeypad overlay. The
 * static pendingAction counter drives every blinking or oscillating element. initData fills each
 * hero's tables and the scene entry table before building the database, and clearSprites empties
 * the actor slots.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 */
public final class GameCanvas extends Canvas implements Runnable
{

    // ===================== 菜单标签 =====================

    /** Text lines of the about screen. */
    private String[] labels = null;

    // ===================== 设置 =====================

    /** 音乐开关 */
    public boolean soundOn;

    /** Selected item on the title menu. */
    private int chapterIndex;

    // ===================== 状态机 =====================

    /** Current game mode value. */
    static int currentMode = -1;
    /** 子菜单/子界面 */
    static int subState = -1;

    /** 全局帧计数，供菜单/界面闪烁共用 */
    public static int pendingAction = 0;

    static boolean backKeyDown = false;

    /** Actor slots, cleared by clearSprites. */
    private Actor2[] actorList;

    /** 游戏绘制字体 */
    public static Font font;

    // ===================== 过渡 =====================
    /** 序章中是否叠加渐变图 */
    private boolean fadeActive;
    /** 序章中是否隐藏标题图 */
    private boolean titleHidden;

    /** Screen drawn in mode 0. */
    private HudPanel animState;

    // ===================== 按键提示 =====================

    /** 最上层叠加绘制 */
    private TouchKeypad overlay;

    // ===================== 资源 =====================

    /** Shared background image reused by menu layers. */
    private static Image backgroundImage;
    /** Asset reference for the game logo art. */
    private static Image logoImage;
    /** Arrow art drawn on both sides of the title menu item. */
    private static Image borderImage;

    /** Asset reference for the bottom-left hint art. */
    private Image cursorImage;

    /** Asset reference for the bottom-right hint art. */
    private Image backImage;

    /** 序章背景图 */
    private Image bgImage;
    /** Title sprite sheet drawn during the intro, three frames of 132x29. */
    private Image endImage;
    /** 对话框图片 */
    private Image dialogImage;
    /** 为true时在大多数模式下遮黑画面 */
    private boolean dialogActive;

    /** Cleared together with the actor list. */
    private static int lastSoundId;

    // ===================== 序章计时 =====================

    /** 序章标题帧切换计时 */
    static int bounceOffset;

    /** 对话框类型加1，0表示无对话框 */
    private int defensePower;

    /** Active cinematic sequence index. */
    private int cgIndex;
    /** 滚动偏移 */
    private int overlayOffset;
    /** 序章底部滚动图 */
    private Image cgImage;

    /** fade alpha值 */
    private int alpha;

    /** 是否暂停 */
    private boolean paused;

    /** 每屏显示行数 */
    private int linesPerPage;

    /** Whether the about text spans multiple pages. */
    private boolean creditPaged;

    /** Current about page index. */
    private int creditPage;

    // ===================== 设置值 =====================

    /** 音量 0-100 */
    private int volume;

    /** true=有存档 false=无存档 */
    private boolean continueAvailable;

    // ===================== 数据对象 =====================

    /** 玩家数据 */
    Hero gameData;

    /** Screen drawn in mode 46. */
    private BattleScreen helpView;

    public static int sharedState;

    /**
     * 按当前模式和子界面绘制整个画面。
     */
    protected final void paint(Graphics graphics)
    {
        // The font is set before the pause check so the pause text also uses it.
        graphics.setFont(font);

        // ---- 暂停：全屏暂停画面 ----
        if (paused)
        {
            // The pause screen fills the whole screen and returns early, so no mode screen,
            // overlay, hint or keypad layer is drawn while paused.
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 270);
            graphics.setColor(16777215);
            graphics.drawString("暂停", 120, 135, 17);
            // The hint blinks on a 10-count cycle: pendingAction%10 of 5 to 9 draws it white, 0 to
            // 4 draws it black on black. For example, 17 gives 7, which is visible, and 21 gives
            // 1, which is hidden.
            if (pendingAction % 10 > 4)
            {
                graphics.setColor(16777215);
            }
            else
            {
                graphics.setColor(0);
            }
            graphics.drawString("按中心键继续", 120, 245, 17);
            return;
        }

        // ---- 主绘制 ----
        switch (currentMode)
        {
            // Mode 0 hands all drawing to animState; the gfx and game locals are only aliases.
            case 0:
                Graphics gfx = graphics;
                GameCanvas game = this;
                animState.draw(gfx);
                break;

            // Anchor 17 is TOP|HCENTER, so both lines are centred at x 120. Anchors 36
            // (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) pin the yes and no labels to the bottom corners.
            case 1: // 音乐确认
                gfx = graphics;
                String s1 = "开启音乐吗？";
                String s2 = "（关闭音乐游戏更加流畅）";
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 270);
                gfx.setColor(16777215);
                gfx.drawString(s1, 120, 124, 17);
                gfx.drawString(s2, 120, 146, 17);
                gfx.setColor(16777215);
                gfx.drawString("是", 0, 270, 36);
                gfx.drawString("否", 240, 270, 40);
                break;

            // These five modes share the same loading screen; mode 47 below uses it too.
            case 2:
            case 5:
            case 7:
            case 43:
            case 45:
                drawLoading(graphics);
                break;

            case 3: // 标题菜单及其子界面
                gfx = graphics;
                game = this;
                // Each subState is tested with a separate if rather than else-if, and the dialog
                // check after them draws on top of whichever screen matched.
                if (subState == 0)
                {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 240, 270);
                    gfx.drawImage(backgroundImage, 0, 0, 0);
                }
                if (subState == 4)
                {
                    // The clip is reset to the full screen before the title menu is drawn.
                    gfx.setClip(0, 0, 240, 270);
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 240, 270);
                    gfx.drawImage(backgroundImage, 0, 0, 0);
                    gfx.drawImage(logoImage, 120, 54, 3);
                    // pendingAction/5%2 toggles between 0 and 1 every 5 counts. The arrow at x 44
                    // shifts to 45 while the second copy at 170 shifts to 169, so the two nudge
                    // inward together.
                    gfx.drawImage(borderImage, 44 + pendingAction / 5 % 2, 235, 0);
                    DrawUtil.drawImageTransformed(gfx, borderImage, (byte) 2, 170 - pendingAction / 5 % 2, 235);
                    // The label of menu item 1 is rewritten every frame from continueAvailable, so
                    // it follows the save state without any other update.
                    if (!game.continueAvailable)
                    {
                        MenuText.menuItems[1] = "没有存档";
                    }
                    else
                    {
                        MenuText.menuItems[1] = "继续游戏";
                    }
                    // The selected item is drawn with colour 0. When chapterIndex is 4 it is
                    // redrawn at the same spot in red (0xFF0000) on top.
                    DrawUtil.drawText(gfx, MenuText.menuItems[game.chapterIndex], 120, 230, -1, 0, 17);
                    if (game.chapterIndex == 4)
                    {
                        DrawUtil.drawText(gfx, MenuText.menuItems[game.chapterIndex], 120, 230, -1, 16711680, 17);
                    }
                }
                if (subState == 105)
                {
                    game.drawExtraPage(gfx);
                }
                if (subState == 1)
                {
                    game.drawMenuPage(gfx);
                }
                if (subState == 2)
                {
                    // 关于：分页显示文本
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 240, 270);
                    drawFrame(gfx, 0, 0, 240, 270, 16098334);
                    gfx.setColor(2820611);
                    gfx.drawString("关于", 120, 10, 17);
                    if (game.labels != null)
                    {
                        if (game.creditPage < game.labels.length / game.linesPerPage)
                        {
                            for (int i = game.creditPage * game.linesPerPage; i < game.creditPage * game.linesPerPage + game.linesPerPage; i++)
                            {
                                gfx.drawString(game.labels[i], 120, 32 + (i - game.creditPage * game.linesPerPage) * 22, 17);
                            }
                        }
                        else
                        {
                            for (int i = game.creditPage * game.linesPerPage; i < game.creditPage * game.linesPerPage + game.labels.length % game.linesPerPage; i++)
                            {
                                gfx.drawString(game.labels[i], 120, 32 + (i - game.creditPage * game.linesPerPage) * 22, 17);
                            }
                        }
                    }
                    // The page-turn hint appears only when the text spans several pages.
                    if (game.creditPaged)
                    {
                        gfx.setColor(16777215);
                        gfx.drawString("翻页", 3, 246, 0);
                    }
                }
                if (subState == 3)
                {
                    // 设置：音乐开关与音量条
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 240, 270);
                    drawFrame(gfx, 0, 0, 240, 270, 16772290);
                    gfx.setColor(2820611);
                    if (game.soundOn)
                    {
                        gfx.drawString(MenuText.optionItems[0] + "开", 120, 60, 17);
                    }
                    else
                    {
                        gfx.drawString(MenuText.optionItems[0] + "关", 120, 60, 17);
                    }
                    gfx.setColor(2820611);
                    gfx.drawString("音量", 120, 113, 17);
                    gfx.drawRect(80, 135, 80, 20);
                    gfx.setColor(16711680);
                    // The clip width scales the red fill by volume with integer division. For
                    // example, volume 50 gives 78*50/100=39 px of the 78 px bar, and volume 0
                    // gives a zero-width clip, so nothing is filled.
                    gfx.setClip(81, 136, 78 * game.volume / 100, 18);
                    gfx.fillRect(81, 136, 78, 18);
                }
                // defensePower holds the dialog type plus one, so 0 means no dialog. When a dialog
                // is active it blacks out the screen drawn above it.
                if (game.defensePower > 0)
                {
                    int dialogType = game.defensePower - 1;
                    Image dialog = game.dialogImage;
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 240, 270);
                    if (dialogType == 0)
                    {
                        // setColor keeps only the low 24 bits, so -1 gives white.
                        gfx.setColor(-1);
                        // The exit image is loaded on first use and cached in HudPanel.lastImage
                        // for later frames.
                        if (HudPanel.lastImage == null)
                        {
                            HudPanel.lastImage = DrawUtil.loadImage("/last.png");
                        }
                        gfx.drawImage(HudPanel.lastImage, 120, 135, 3);
                        gfx.drawString("确定退出", 120, 124, 17);
                        gfx.setColor(16711680);
                        gfx.drawString("否", 0, 248, 0);
                        gfx.setColor(65280);
                        gfx.drawString("是", 220, 248, 0);
                    }
                    if (dialogType == 1)
                    {
                        // The dialog image is centred vertically around y 135. For example, a
                        // height of 100 puts its top at 85.
                        gfx.drawImage(dialog, 120, 135 - dialog.getHeight() / 2, 17);
                        gfx.setColor(65280);
                        gfx.drawString("确定", 0, 248, 0);
                        gfx.setColor(16711680);
                        gfx.drawString("退出", 200, 248, 0);
                    }
                }
                break;

            case 8:
                paintScene(graphics);
                break;

            // Mode 44 draws the intro: the background at y 50, the title frames, the scrolling
            // band and the skip hint.
            case 44:
                gfx = graphics;
                game = this;
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 270);
                if (game.bgImage != null)
                {
                    if (game.cgIndex == 2)
                    {
                        if (game.endImage != null && !game.titleHidden)
                        {
                            // bounceOffset picks one of three 132x29 frames by source y. Below 235
                            // uses y 0, 235 to 244 uses y 29, and 245 or more uses y 58.
                            if (bounceOffset < 235)
                            {
                                DrawUtil.drawImageRegion(gfx,game.endImage, 120, 90, 0, 0, 132, 29, 17);
                            }
                            else if (bounceOffset >= 235 && bounceOffset < 245)
                            {
                                DrawUtil.drawImageRegion(gfx,game.endImage, 120, 90, 0, 29, 132, 29, 17);
                            }
                            else if (bounceOffset >= 245)
                            {
                                DrawUtil.drawImageRegion(gfx,game.endImage, 120, 90, 0, 58, 132, 29, 17);
                            }
                        }
                        game.drawIntro(gfx);
                        if (game.fadeActive)
                        {
                            // The fade copy of bgImage is drawn after drawIntro so it sits on top.
                            // Its x is 120 minus half the image width, matching the centred plain
                            // draw in the other sequences.
                            drawFaded(gfx,game.bgImage, game.alpha, 120 - game.bgImage.getWidth() / 2, 50);
                        }
                    }
                    else
                    {
                        gfx.drawImage(game.bgImage, 120, 50, 17);
                        game.drawIntro(gfx);
                    }
                }
                // Later drawing is clipped to the band from y 180 to 240. The scroll image starts
                // at y 280-overlayOffset, so a growing offset moves it up; an offset of 100 puts
                // its top at 180.
                gfx.setClip(0, 180, 240, 60);
                if (game.cgImage != null)
                {
                    gfx.drawImage(game.cgImage, 0, 280 - game.overlayOffset, 0);
                }
                DrawUtil.drawOverlay(gfx);
                gfx.setColor(16711680);
                if (game.cgIndex == 0)
                {
                    game.drawEffect(gfx, 20);
                }
                // pendingAction/4%2 shows the skip hint for 4 counts and hides it for the next 4.
                if (pendingAction / 4 % 2 == 0)
                {
                    gfx.drawString("按0键跳过", 120, 248, 17);
                }
                break;

            // Mode 46 hands drawing to helpView.
            case 46:
                gfx = graphics;
                game = this;
                game.helpView.draw(gfx);
                break;

            // Mode 47 shares the loading screen with modes 2, 5, 7, 43 and 45.
            case 47:
                drawLoading(graphics);
                break;

            default:
                break;
        }

        // ---- 叠加层 ----
        DrawUtil.drawOverlay(graphics);

        // ---- 底栏导航提示 ----
        if (subState != 12)
        {
            if (cursorImage != null)
            {
                graphics.drawImage(cursorImage, 4, 270 - cursorImage.getHeight() - 4, 0);
            }
            if (backImage != null)
            {
                graphics.drawImage(backImage, 240 - backImage.getWidth() - 4, 270 - backImage.getHeight() - 4, 0);
            }
        }

        // ---- 黑屏遮罩 ----
        if (dialogActive
            && currentMode != 7
            && currentMode != 2
            && currentMode != 3
            && currentMode != 43
            && currentMode != 45
            && currentMode != 5
            && subState != 50)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 270);
        }

        // ---- 最上层叠加 ----
        overlay.draw(graphics);
    }

    /**
     * 为每个角色加载数据表，并构建场景入口表。
     */
    private void initData()
    {
        // 为每个角色加载数据表并重建缓存
        for (int i = 0; i < gameData.heroRows.length; i++)
        {
            // For each hero row, column 0 is passed to loadTables, then rebuildSkillList and
            // rebuildItemCache, in that order.
            gameData.loadTables(gameData.heroRows[i][0]);
            gameData.rebuildSkillList(gameData.heroRows[i][0]);
            gameData.rebuildItemCache(gameData.heroRows[i][0]);
        }
        // The gear grid is reset once, after all heroes are loaded.
        gameData.resetGearGrid();
        // 构建场景入口表
        SceneTable table = gameData.database;
        // entries is cleared first, so it stays null when rows is null; build still runs in that
        // case.
        table.entries = null;
        if (table.rows != null)
        {
            table.entries = new SceneEntry[table.rows.length];
            for (int i = 0; i < table.entries.length; i++)
            {
                // Columns 0 to 2 of each scene row become one SceneEntry at the same index.
                table.entries[i] = new SceneEntry(table.rows[i][0], table.rows[i][1], table.rows[i][2]);
            }
        }
        gameData.database.build();
    }

    /**
     * 清除所有角色对象引用并重置 lastSoundId。
     */
    private void clearSprites()
    {
        // The slots are nulled in place, so the array keeps its length for later reuse.
        for (int i = 0; i < actorList.length; i++)
        {
            actorList[i] = null;
        }
        // lastSoundId is reset to 0 together with the actor slots.
        lastSoundId = 0;
    }


}
