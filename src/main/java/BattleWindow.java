/*
 * Runs the in-map menu as a small state machine. update reads the static key flags on GameHost,
 * moves the tab, member and cursor fields, and applies actions to the Hero in host.gameState and
 * its Database; paint redraws the screen from those same fields. state picks the layer (tab bar,
 * page, second-level picker, third-level list or the cannot-use notice), and tab picks which page
 * handler runs. The team tab hands both input and drawing to GameHost. Keys that are acted on are
 * cleared with clearKeyStates so they are not handled twice.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 游戏菜单：地图上按左软键打开（场景 12）。标签栏上左右换页，左软键/中键进入，右软键关回地图（场景 11）；
 * 页内左右换队员，上下选，左软键/中键确定，右软键退回一层。
 * 只建在别的已建类不调用的原有调用上：
 *   Hero:      applyUseItem（对队员用药）; applyEffects/activeGear, previewAttack/previewDefense/previewHp/
 *              previewMp/previewSpeed/previewCrit/previewDodge, equipGear（换装备，总值预览）; slotStats（技能）;
 *              itemGrid, setBagItemAt, rebuildItemCache, removeBagItem（宠物）; 状态取值 getHp/getMaxHp/getMp/
 *              getMaxMp/getRage/getMaxRage/getExp/getExpNeeded/getMinAttack/getMaxAttack/getBaseAttack/getLuck/
 *              getBaseDefense, getLevel, titles, activeIds, gearGrid, indexOfId, gold
 *   Database:  items, consumeItem
 *   Pet:       actionNames（技能/喂养/出战/休息/放生）, skills, expForNextLevel; GameData.petTips
 *   GameHost:  drawTeam/update（队伍编成，"队伍不能超过三人"、"主角不能离队"、"无法出战"）, setScene(11)
 */
public final class BattleWindow {
    /**
     * Index order matters: positions 0 to 5 are the tab numbers tested in update and paint, with 5
     * the team page.
     */
    private static final String[] TABS = {"状态", "物品", "装备", "技能", "宠物", "队伍"};
    private GameHost host = null;
    private Image[] frameImages = null;
    // /u_0.png：15 像素一格的图标条
    private Image iconImage = null;
    /**
     * Picked once per window and shown at the bottom of the pet page whenever there is no other
     * description.
     */
    private String tip = null;
    // 0 标签栏，1 页内，2 选队员 / 选装备 / 宠物动作，3 宠物技能 / 宠物口粮，9 “不能使用”
    private int state = 0;
    /**
     * Index into TABS; left and right wrap around both ends.
     */
    private int tab = 0;
    // activeIds 中的下标
    private int member = 0;
    /**
     * Page cursor: drug list position, gear slot 0 to 3, skill, or pet, depending on tab.
     */
    private int row = 0;
    /**
     * Second-level cursor: the target member's activeIds position for drugs, the candidate in
     * activeGear, or the pet action.
     */
    private int sub = 0;
    /**
     * Third-level cursor: the pet skill or pet food being viewed.
     */
    private int sub2 = 0;

    BattleWindow(GameHost host, Image[] frameImages, Image iconImage) {
        this.host = host;
        this.frameImages = frameImages;
        this.iconImage = iconImage;
        // The tip is chosen here and not in paint, so it stays fixed instead of changing every
        // frame.
        this.tip = GameData.petTips[GfxUtil.randomInt(0, GameData.petTips.length - 1)];
    }

    /**
     * Either the fire key or the select key confirms; callers still clear the keys themselves.
     */
    private static boolean confirmed() {
        return GameHost.keyFire || GameHost.keySelect;
    }

    // 上下键移动光标，限在 0..count-1
    private static int moveCursor(int cursor, int count) {
        if (GameHost.keyUp) {
            GameHost.clearKeyStates();
            cursor--;
        }
        if (GameHost.keyDown) {
            GameHost.clearKeyStates();
            cursor++;
        }
        // The upper clamp runs before the lower one, so an empty list (count 0) gives -1 and then
        // 0, never a negative cursor; with count 5, pressing down at 4 gives 5 and is clamped back
        // to 4.
        if (cursor > count - 1) {
            cursor = count - 1;
        }
        if (cursor < 0) {
            cursor = 0;
        }
        return cursor;
    }

    // database.items 中的药品下标：petFood 为 true 取宠物口粮（类型 7），否则取其余药品（战斗中的药品菜单也不列类型 7）
    private static int[] drugs(Hero hero, boolean petFood) {
        // Two passes, one to count and one to fill, because the result is a fixed-size array. A
        // null items gives an empty array. Example: categories {0, 7, 1} with petFood false give
        // {0, 2}. The values are positions in items, which Database.build creates one per
        // primaryMap row, so they are also the row indexes that consumeItem takes.
        DrugInfo[] items = hero.database.items;
        int count = 0;
        for (int i = 0; items != null && i < items.length; i++) {
            if ((items[i].category == 7) == petFood) {
                count++;
            }
        }
        int[] list = new int[count];
        count = 0;
        for (int i = 0; items != null && i < items.length; i++) {
            if ((items[i].category == 7) == petFood) {
                list[count++] = i;
            }
        }
        return list;
    }

    public final void update() {
        Hero hero = this.host.gameState;
        // The notice swallows all input until confirm or back, then returns to the page it was
        // raised from.
        if (this.state == 9) {
            if (confirmed() || GameHost.keyBack) {
                GameHost.clearKeyStates();
                this.state = 1;
            }
            return;
        }
        if (this.state == 0) {
            if (GameHost.keyLeft) {
                GameHost.clearKeyStates();
                // Adding length - 1 before the modulo keeps the result non-negative: tab 0 goes to
                // (0 + 5) % 6 = 5.
                this.tab = (this.tab + TABS.length - 1) % TABS.length;
            }
            if (GameHost.keyRight) {
                GameHost.clearKeyStates();
                this.tab = (this.tab + 1) % TABS.length;
            }
            if (confirmed()) {
                GameHost.clearKeyStates();
                this.state = 1;
                // Entering a page always starts its cursor at the top, so a cursor left over from
                // another page does not carry over.
                this.row = 0;
            }
            if (GameHost.keyBack) {
                GameHost.clearKeyStates();
                this.host.setScene(11);
            }
            return;
        }
        // The team page keeps state 1 while GameHost does all its input; only the back test below
        // can return to the tab bar.
        if (this.tab == 5) {
            // GameHost.update 只在浏览队员时处理右软键（清掉按键后返回），据此回到标签栏
            boolean back = GameHost.keyBack && !(confirmed() || GameHost.keyUp || GameHost.keyDown);
            // host.update may clear the key flags, so back must be sampled before this call.
            this.host.update();
            if (back && !GameHost.keyBack) {
                this.state = 0;
            }
            return;
        }
        // Member switching and indexing below wrap by the current team size, which the team page
        // can change.
        int members = hero.activeIds.length;
        if (this.state == 1) {
            if (GameHost.keyBack) {
                GameHost.clearKeyStates();
                this.state = 0;
                return;
            }
            // Drugs belong to the party-wide Database, so the item page has no member. Left and
            // right do nothing there, and paint leaves out the member header for tab 1.
            if (this.tab != 1 && GameHost.keyLeft) {
                GameHost.clearKeyStates();
                this.member = (this.member + members - 1) % members;
                this.row = 0;
            }
            if (this.tab != 1 && GameHost.keyRight) {
                GameHost.clearKeyStates();
                this.member = (this.member + 1) % members;
                this.row = 0;
            }
        }
        // The team page may have shrunk activeIds since member was set, so an out-of-range
        // position falls back to the first member before it is used as an index.
        if (this.member > members - 1) {
            this.member = 0;
        }
        // member is a position in activeIds; heroId is the id that indexes the per-hero arrays
        // such as slotStats and itemGrid.
        int heroId = hero.activeIds[this.member];
        switch (this.tab) {
            case 1:
                this.updateItems(hero);
                break;
            case 2:
                this.updateEquipment(hero, heroId);
                break;
            case 3:
                // The skill page is read-only; only the cursor moves.
                this.row = moveCursor(this.row, hero.slotStats[heroId].length);
                break;
            case 4:
                this.updatePets(hero, heroId);
                break;
            default:
                break;
        }
    }

    private void updateItems(Hero hero) {
        // The list is rebuilt on every call, so it follows any row that consumeItem removed.
        int[] list = drugs(hero, false);
        if (this.state == 1) {
            this.row = moveCursor(this.row, list.length);
            // The length check is needed because moveCursor leaves row at 0 on an empty list, and
            // list[0] would not exist.
            if (confirmed() && list.length > 0) {
                GameHost.clearKeyStates();
                DrugInfo drug = hero.database.items[list[this.row]];
                // applyUseItem 只处理类型 0、1、6
                if (drug.category != 0 && drug.category != 1 && drug.category != 6) {
                    this.state = 9;
                } else if (drug.mode == 0) {
                    this.state = 2;
                    this.sub = 0;
                } else {
                    for (int i = 0; i < hero.activeIds.length; i++) {
                        // applyUseItem takes the activeIds position, not the hero id, here as at
                        // the single-target call below.
                        hero.applyUseItem(i, list[this.row], 0);
                    }
                    // consumeItem may drop the row and shift later indexes; on the next pass the
                    // list is rebuilt and moveCursor clamps row, for example row 3 in a list that
                    // fell from 4 to 3 entries becomes 2.
                    hero.database.consumeItem(list[this.row], 1);
                }
            }
        } else if (this.state == 2) {
            // sub is a position in activeIds, matching the member picker that paint draws.
            this.sub = moveCursor(this.sub, hero.activeIds.length);
            if (confirmed()) {
                GameHost.clearKeyStates();
                // 与战斗中一样：倒下的队员只能用复活药，药品留着
                if (hero.database.items[list[this.row]].category != 6 && hero.getHp(hero.activeIds[this.sub]) <= 0) {
                    this.state = 9;
                } else {
                    hero.applyUseItem(this.sub, list[this.row], 0);
                    // The drug is applied before it is consumed, because consumeItem can remove
                    // the row that list[this.row] points at.
                    hero.database.consumeItem(list[this.row], 1);
                    this.state = 1;
                }
            }
            if (GameHost.keyBack) {
                GameHost.clearKeyStates();
                this.state = 1;
            }
        }
    }

    private void updateEquipment(Hero hero, int heroId) {
        if (this.state == 1) {
            this.row = moveCursor(this.row, 4);
            if (confirmed()) {
                GameHost.clearKeyStates();
                // activeGear：背包里这一格能换上的装备，没有时为 null
                hero.applyEffects(this.row, heroId);
                if (hero.activeGear != null) {
                    this.state = 2;
                    this.sub = 0;
                }
            }
        } else if (this.state == 2) {
            // activeGear is not rebuilt while choosing, so the list is the one built when the slot
            // was confirmed.
            this.sub = moveCursor(this.sub, hero.activeGear.length);
            if (confirmed()) {
                GameHost.clearKeyStates();
                // The same slot, id and enhanceLevel go to the preview calls in paint, so the
                // numbers shown before confirming match what is equipped.
                hero.equipGear(heroId, this.row, hero.activeGear[this.sub].id, hero.activeGear[this.sub].enhanceLevel);
                this.state = 1;
            }
            if (GameHost.keyBack) {
                GameHost.clearKeyStates();
                this.state = 1;
            }
        }
    }

    // 宠物改动写回 bagItems 的记录，再由记录重建 itemGrid 和出战宠物
    private void updatePets(Hero hero, int heroId) {
        // itemGrid holds one pet array per hero id; a null array counts as no pets.
        Pet[] pets = hero.itemGrid[heroId];
        int count = pets == null ? 0 : pets.length;
        if (this.state == 1) {
            this.row = moveCursor(this.row, count);
            // Without pets there is nothing to open the action menu on.
            if (confirmed() && count > 0) {
                GameHost.clearKeyStates();
                this.state = 2;
                this.sub = 0;
            }
        } else if (this.state == 2) {
            // sub follows the order of Pet.actionNames, which the case numbers below rely on.
            this.sub = moveCursor(this.sub, Pet.actionNames.length);
            if (GameHost.keyBack) {
                GameHost.clearKeyStates();
                this.state = 1;
            }
            if (confirmed()) {
                GameHost.clearKeyStates();
                Pet pet = pets[this.row];
                switch (this.sub) {
                    case 0: // 技能
                    case 1: // 喂养
                        // Skills and feeding share state 3; sub stays 0 or 1 so that state 3 and
                        // paintPets can tell them apart. The return skips the state reset below.
                        this.state = 3;
                        this.sub2 = 0;
                        return;
                    case 2: // 出战：同一队员只有一只宠物出战
                        for (int i = 0; i < count; i++) {
                            // experience is used as a deployed flag: exactly one pet gets 1 and
                            // the rest 0, for example three pets with row 1 become 0, 1, 0. Each
                            // record is written back before the cache is rebuilt once.
                            pets[i].experience = i == this.row ? 1 : 0;
                            hero.setBagItemAt(heroId, pets[i], i);
                        }
                        hero.rebuildItemCache(heroId);
                        break;
                    case 3: // 休息
                        // Resting clears only this pet's flag, so a member can end up with no pet
                        // deployed.
                        pet.experience = 0;
                        hero.setBagItemAt(heroId, pet, this.row);
                        hero.rebuildItemCache(heroId);
                        break;
                    case 4: // 放生
                        // After a release row may point past the last pet; moveCursor clamps it on
                        // the next pass.
                        hero.removeBagItem(heroId, this.row);
                        break;
                    default:
                        break;
                }
                // Actions 2 to 4 all return to the pet list.
                this.state = 1;
            }
        } else if (this.state == 3) {
            Pet pet = pets[this.row];
            if (this.sub == 0) {
                // The skill list is view-only: only its cursor moves.
                this.sub2 = moveCursor(this.sub2, pet.skills.size());
            } else {
                // The food list is rebuilt each pass, so a food whose last unit was eaten
                // disappears and sub2 is clamped.
                int[] food = drugs(hero, true);
                this.sub2 = moveCursor(this.sub2, food.length);
                if (confirmed() && food.length > 0) {
                    GameHost.clearKeyStates();
                    // 宠物口粮：按百分比加生命、真气（attack，上限 defense），再加亲密度（maxEnergy）
                    DrugInfo drug = hero.database.items[food[this.sub2]];
                    // Integer math, multiplied before dividing: maxHp 200, hp 50 and healPercent
                    // 30 give 50 + 6000 / 100 = 110, capped at 200.
                    pet.hp = Math.min(pet.maxHp, pet.hp + pet.maxHp * drug.healPercent / 100);
                    pet.attack = Math.min(pet.defense, pet.attack + pet.defense * drug.curePercent / 100);
                    pet.maxEnergy += drug.anger;
                    // The drug was read before this call because consumeItem rebuilds items and
                    // may shift the indexes in food.
                    hero.database.consumeItem(food[this.sub2], 1);
                    hero.setBagItemAt(heroId, pet, this.row);
                    hero.rebuildItemCache(heroId);
                }
            }
            if (GameHost.keyBack) {
                GameHost.clearKeyStates();
                // Back returns to the action menu with sub unchanged, so its cursor stays on
                // skills or feeding.
                this.state = 2;
            }
        }
    }

    // 列表的一行，y 为行顶；icon < 0 不画图标
    private void drawRow(Graphics g, int y, boolean selected, String left, String right, int icon) {
        // Icon drawing narrows the clip, so each row starts from a full clip.
        GfxUtil.resetClip(g);
        if (selected) {
            g.setColor(15781951);
            g.fillRect(14, y - 1, 212, 21);
        }
        int x = 18;
        if (icon >= 0) {
            // The icon strip is 15 pixels per cell: drawing it shifted left by icon * 15 inside a
            // 15 by 15 clip shows one cell, for example icon 3 draws at x = 18 - 45 = -27 so
            // pixels 45 to 59 land at x 18.
            g.setClip(18, y + 2, 15, 15);
            g.drawImage(this.iconImage, 18 - icon * 15, y + 2, 0);
            GfxUtil.resetClip(g);
            x = 38;
        }
        g.setColor(0);
        // The text is centred vertically in the 19-pixel row; anchor 20 is TOP|LEFT, and the count
        // on the right uses 24, TOP|RIGHT, at x 222.
        g.drawString(left, x, y + (19 - GameHost.font.getHeight()) / 2, 20);
        if (right != null) {
            g.drawString(right, 222, y + (19 - GameHost.font.getHeight()) / 2, 24);
        }
    }

    // 首个可见行：让光标留在 visible 行之内
    private static int firstRow(int cursor, int visible) {
        // With cursor 9 and 8 visible rows the first row is 2, so rows 2 to 9 show with the cursor
        // last; any cursor below visible, including -1, gives 0.
        return cursor >= visible ? cursor - visible + 1 : 0;
    }

    // 药品图标格，与商店相同
    private static int drugIcon(DrugInfo drug) {
        if (drug.category == 1) {
            return 14;
        }
        if (drug.category == 2) {
            return 15;
        }
        return drug.category == 6 ? 13 : 7;
    }

    private static void drawPairs(Graphics g, String[] lines, int y) {
        g.setColor(0);
        for (int i = 0; i < lines.length; i++) {
            // Two columns 104 pixels apart with one pair per 22-pixel line: entry 3 lands at x
            // 124, y + 22.
            g.drawString(lines[i], 20 + (i % 2) * 104, y + (i / 2) * 22, 20);
        }
    }

    /**
     * Drawing order matters: frame, tab bar, page, bottom text, then overlays, so pickers and the
     * notice cover the page.
     */
    public final void paint(Graphics g) {
        Hero hero = this.host.gameState;
        GfxUtil.resetClip(g);
        g.setFont(GameHost.font);
        GfxUtil.drawPanel(g, this.frameImages, 0, 0, 240, 320, 9275017);
        for (int i = 0; i < TABS.length; i++) {
            if (i == this.tab) {
                g.setColor(15781951);
                // Tabs are 36 pixels wide from x 12; anchor 17 (TOP|HCENTER) at 30 + i * 36
                // centres each label in its cell.
                g.fillRect(12 + i * 36, 12, 36, 20);
                g.setColor(0);
                g.drawString(TABS[i], 30 + i * 36, 14, 17);
            } else {
                GfxUtil.drawShadowText(g, TABS[i], 30 + i * 36, 14, 7546642, 16777215, 17);
            }
        }
        // The team page draws over everything after the tab bar and returns, so no bottom text or
        // notice is drawn there.
        if (this.tab == 5) {
            this.host.drawTeam(g, 0, 0);
            return;
        }
        // The same range guard as in update, because paint can run before update has reset member.
        int heroId = hero.activeIds[this.member < hero.activeIds.length ? this.member : 0];
        if (this.tab != 1) {
            GfxUtil.drawShadowText(g, "< " + hero.titles[heroId] + " " + hero.getLevel(heroId) + "级 >", 120, 38, 7546642, 16777215, 17);
        }
        GfxUtil.drawBox(g, 12, 60, 216, 180, 11108158, 11108158, 0, 0);
        GfxUtil.drawPanel(g, this.frameImages, 8, 246, 224, 64, 16639936);
        String text = null;
        // On the tab bar no row is highlighted; highlighting starts once the page is entered.
        boolean focus = this.state >= 1;
        switch (this.tab) {
            case 0:
                drawPairs(g, new String[]{
                        "生命 " + hero.getHp(heroId) + "/" + hero.getMaxHp(heroId),
                        "真气 " + hero.getMp(heroId) + "/" + hero.getMaxMp(heroId),
                        "怒气 " + hero.getRage(heroId) + "/" + hero.getMaxRage(heroId),
                        "经验 " + hero.getExp(heroId) + "/" + hero.getExpNeeded(heroId),
                        "攻击 " + hero.getMinAttack(heroId) + "-" + hero.getMaxAttack(heroId),
                        "防御 " + hero.getBaseAttack(heroId),
                        "暴击 " + hero.getLuck(heroId),
                        "闪避 " + hero.getBaseDefense(heroId)}, 70);
                text = "金钱：" + hero.gold + "两";
                break;
            case 1: {
                int[] list = drugs(hero, false);
                // Clamping handles a list shortened by consumeItem; an empty list gives -1, which
                // leaves every row unhighlighted and skips the description.
                int cursor = Math.min(this.row, list.length - 1);
                int first = firstRow(cursor, 8);
                for (int i = first; i < list.length && i < first + 8; i++) {
                    DrugInfo drug = hero.database.items[list[i]];
                    this.drawRow(g, 64 + (i - first) * 22, focus && i == cursor, drug.name, "" + drug.count, drugIcon(drug));
                }
                if (cursor >= 0) {
                    text = hero.database.items[list[cursor]].description;
                }
                if (this.state == 2) {
                    // 选队员：名字和生命、真气
                    GfxUtil.drawPanel(g, this.frameImages, 24, 96, 192, 128, 16639936);
                    // At most four members fit the 128-pixel-high picker panel.
                    for (int i = 0; i < hero.activeIds.length && i < 4; i++) {
                        int id = hero.activeIds[i];
                        if (i == this.sub) {
                            g.setColor(15781951);
                            g.fillRect(32, 107 + i * 26, 176, 22);
                        }
                        g.setColor(6573098);
                        g.drawString(hero.titles[id] + " " + hero.getHp(id) + "/" + hero.getMaxHp(id) + " " + hero.getMp(id) + "/" + hero.getMaxMp(id), 120, 110 + i * 26, 17);
                    }
                }
                break;
            }
            case 2: {
                // gearGrid is indexed by indexOfId's result, while the stat getters take the hero
                // id itself.
                int rowIndex = hero.indexOfId(heroId);
                if (this.state == 2 && hero.activeGear != null) {
                    int cursor = Math.min(this.sub, hero.activeGear.length - 1);
                    // Only three candidate rows show, leaving room for the before and after pairs
                    // drawn at y 140.
                    int first = firstRow(cursor, 3);
                    for (int i = first; i < hero.activeGear.length && i < first + 3; i++) {
                        Equipment e = hero.activeGear[i];
                        this.drawRow(g, 64 + (i - first) * 22, i == cursor, e.name, null, e.iconBase + e.iconOffset);
                    }
                    // 换上后的总值：原值->新值
                    Equipment e = hero.activeGear[cursor];
                    drawPairs(g, new String[]{
                            "生命 " + hero.getMaxHp(heroId) + "->" + hero.previewAttack(heroId, this.row, e.id, e.enhanceLevel),
                            "真气 " + hero.getMaxMp(heroId) + "->" + hero.previewDefense(heroId, this.row, e.id, e.enhanceLevel),
                            "攻击 " + hero.getMinAttack(heroId) + "-" + hero.getMaxAttack(heroId) + "->"
                                    + hero.previewHp(heroId, this.row, e.id, e.enhanceLevel) + "-" + hero.previewMp(heroId, this.row, e.id, e.enhanceLevel),
                            "防御 " + hero.getBaseAttack(heroId) + "->" + hero.previewSpeed(heroId, this.row, e.id, e.enhanceLevel),
                            "暴击 " + hero.getLuck(heroId) + "->" + hero.previewCrit(heroId, this.row, e.id, e.enhanceLevel),
                            "闪避 " + hero.getBaseDefense(heroId) + "->" + hero.previewDodge(heroId, this.row, e.id, e.enhanceLevel)}, 140);
                    text = e.description;
                } else {
                    for (int i = 0; i < 4; i++) {
                        Equipment e = hero.gearGrid[rowIndex][i];
                        // A slot whose id is below 0 is empty: it shows "无" with no icon and gives
                        // no description below.
                        this.drawRow(g, 64 + i * 22, focus && i == this.row, e.id >= 0 ? e.name : "无", null, e.id >= 0 ? e.iconBase + e.iconOffset : -1);
                    }
                    drawPairs(g, new String[]{
                            "生命 " + hero.getMaxHp(heroId),
                            "真气 " + hero.getMaxMp(heroId),
                            "攻击 " + hero.getMinAttack(heroId) + "-" + hero.getMaxAttack(heroId),
                            "防御 " + hero.getBaseAttack(heroId),
                            "暴击 " + hero.getLuck(heroId),
                            "闪避 " + hero.getBaseDefense(heroId)}, 162);
                    if (hero.gearGrid[rowIndex][this.row].id >= 0) {
                        text = hero.gearGrid[rowIndex][this.row].description;
                    }
                }
                break;
            }
            case 3: {
                Skill[] skills = hero.slotStats[heroId];
                // An empty skill list gives cursor -1, so no row is highlighted and no description
                // is shown.
                int cursor = Math.min(this.row, skills.length - 1);
                int first = firstRow(cursor, 8);
                for (int i = first; i < skills.length && i < first + 8; i++) {
                    this.drawRow(g, 64 + (i - first) * 22, focus && i == cursor, skills[i].displayName, skills[i].costText, -1);
                }
                if (cursor >= 0) {
                    text = skills[cursor].description;
                }
                break;
            }
            case 4:
                text = this.paintPets(g, hero, heroId, focus);
                break;
            default:
                break;
        }
        if (text != null) {
            // Text is wrapped to 180 pixels, and only the first two lines fit the bottom panel.
            String[] lines = GfxUtil.wrapText(text, 180);
            g.setColor(0);
            for (int i = 0; i < lines.length && i < 2; i++) {
                g.drawString(lines[i], 120, 256 + i * 22, 17);
            }
        }
        // The notice is drawn last so it sits above any page or overlay.
        if (this.state == 9) {
            GfxUtil.drawPanel(g, this.frameImages, 40, 136, 160, 48, 16639936);
            g.setColor(6573098);
            g.drawString("不能使用", 120, 151, 17);
        }
    }

    // 宠物页，返回底部说明
    private String paintPets(Graphics g, Hero hero, int heroId, boolean focus) {
        Pet[] pets = hero.itemGrid[heroId];
        int count = pets == null ? 0 : pets.length;
        int cursor = Math.min(this.row, count - 1);
        // State 3 replaces the pet list with either the skill list (sub 0) or the food list (sub
        // 1).
        if (this.state == 3 && cursor >= 0) {
            Pet pet = pets[cursor];
            if (this.sub == 0) {
                int skill = Math.min(this.sub2, pet.skills.size() - 1);
                // The skill list shows at most eight entries and does not scroll.
                for (int i = 0; i < pet.skills.size() && i < 8; i++) {
                    this.drawRow(g, 64 + i * 22, i == skill, ((SkillInfo) pet.skills.elementAt(i)).name, null, -1);
                }
                return skill >= 0 ? ((SkillInfo) pet.skills.elementAt(skill)).description : null;
            }
            int[] food = drugs(hero, true);
            int choice = Math.min(this.sub2, food.length - 1);
            int first = firstRow(choice, 8);
            for (int i = first; i < food.length && i < first + 8; i++) {
                DrugInfo drug = hero.database.items[food[i]];
                this.drawRow(g, 64 + (i - first) * 22, i == choice, drug.name, "" + drug.count, drugIcon(drug));
            }
            // With no pet food left, the tip takes the place of a description.
            return choice >= 0 ? hero.database.items[food[choice]].description : this.tip;
        }
        // An empty pet array gives cursor -1; Math.max keeps firstRow's input at 0.
        int first = firstRow(Math.max(cursor, 0), 3);
        for (int i = first; i < count && i < first + 3; i++) {
            // experience == 1 marks the deployed pet, labelled with the deploy action's name.
            this.drawRow(g, 64 + (i - first) * 22, focus && i == cursor, pets[i].petName + " " + pets[i].level + "级", pets[i].experience == 1 ? Pet.actionNames[2] : null, -1);
        }
        if (cursor >= 0) {
            Pet pet = pets[cursor];
            // attack and defense show as current and maximum 真气, the same pair that feeding raises
            // and caps.
            drawPairs(g, new String[]{
                    "生命 " + pet.hp + "/" + pet.maxHp,
                    "真气 " + pet.attack + "/" + pet.defense,
                    "亲密度 " + pet.maxEnergy,
                    "品阶 " + pet.tier,
                    "经验 " + pet.mood + "/" + pet.expForNextLevel()}, 140);
        }
        // The action menu is drawn over the pet details while a pet action is being chosen.
        if (this.state == 2) {
            GfxUtil.drawPanel(g, this.frameImages, 80, 96, 80, 128, 16639936);
            for (int i = 0; i < Pet.actionNames.length; i++) {
                if (i == this.sub) {
                    g.setColor(15781951);
                    g.fillRect(88, 106 + i * 22, 64, 20);
                }
                g.setColor(6573098);
                g.drawString(Pet.actionNames[i], 120, 108 + i * 22, 17);
            }
        }
        return this.tip;
    }
}
