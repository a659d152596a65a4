/*
 * Runs the fishing screen. onEnter loads images and tables, scatters stakes, stones and overfalls
 * over the water by area, and spawns eight fish. Each tick, onUpdate moves the fish and the
 * bobber, and paint draws water, fish, items, bobber and life bar. The scene has three states: 0
 * lets the bobber be steered and cast, 1 plays the cast animation, and 2 means the line is in the
 * water. setState does the resets into states 0 and 1, but the step from 1 to 2 happens inside
 * paint when the cast animation ends. In state 2 a fish that comes within one pixel of the bobber
 * may bite, and pressing key 12 before hookTimer runs out starts the catch screen, whose result
 * decides what is recorded or lost. The display's item counts, equipped gear, life, catches and
 * records are read and changed throughout.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FishingScene extends Screen {

    /** 抛竿后在鱼漂处播放的动画 */
    private short[] rodAnimation;
    /** 待机状态下在鱼漂处播放的动画 */
    private short[] idleAnimation;
    /** 抛竿时播放的动画，播放完毕后进入下一状态 */
    private short[] castAnimation;
    /** 鱼饵对吸引鱼的概率 */
    private int[] attractChances;
    /** 鱼饵对咬钩鱼的概率 */
    private int[] biteChances;
    /** 各鱼种重量上下限， 第0值：下限；第1值：范围*/
    private int[][] fishSizeRanges;
    /**
     * Flag of bobber offset.
     * <ul>
     * <li>true: 鱼漂偏移与水面波动同向</li>
     * <li>false: 鱼漂偏移与水面波动反向</li>
     * </ul>
     */
    private boolean bobFlip;
    /** 水面碎石位置 */
    private Point[] spawnSlots;
    /** 水面碎石类型 */
    private int[] slotStakeTypes;
    /** 场景状态 */
    private int state;
    /** 当前地区id */
    private int areaId;
    /** 场景内各种鱼 */
    private int[][] fishes;
    /** 各鱼的贴图 */
    private short[][] spriteFrames;
    /**
     * 各种钓鱼装备的数据： [种类id][装备id][属性]
     * <ul>
     * <li>0: 鱼竿</li>
     * <li>1: 卷线工具</li>
     * <li>2: 浮标</li>
     * <li>3: 线</li>
     * <li>4: 鱼饵</li>
     * <li>5: 饵料</li>
     * </ul>
     */
    private int[][][] gearData;
    /** 场景精灵动画 */
    private Animation sceneAnimation = new Animation();
    // 以下均为在Screen的资源基础上添加的钓鱼场景的资源
    private Image uiImage;
    /**
     * Its height sets the water rectangle and the row count, and its width sets the tile column
     * count, so it must be loaded before onEnter measures the water.
     */
    private Image waterImage;
    private Image lifeBarImage;
    /**
     * Item images are loaded by onEnter only for item kinds the area places. After a release,
     * loadImages reloads each one only when its has-flag is set.
     */
    private Image stakeImage;
    private Image stoneImage;
    private Image overfallImage;
    /** 水面边界 */
    private Rect waterArea;
    /**
     * Bobber bounce direction.
     * 1: 向下移动
     * -1：向上移动
     */
    private int bobDirection = 1;
    /** 水面波动 */
    private int bobOffset;
    /** 场景UI显示的顶点 */
    private int waterTopY;
    /** 生命条左上角的坐标 */
    private int lifeBarX, lifeBarY;
    /** 警告的序号 */
    private int warningIndex;
    /** 水面高度 */
    private int waterTileRows;
    /** 水面宽度 */
    private int waterTileCols;
    /** 当前的目标位置 */
    private Point driftTarget;
    /** 鱼漂坐标 */
    private Point bobberPos;
    /** 抛竿状态动画解析偏移 */
    private Point hookOffset;
    /** 可用方向 */
    private static Point[] DIRECTIONS = {
        new Point(0, -1), new Point(1, 0), new Point(0, 1), new Point(-1, 0)
    };
    // 水面物品状态标记
    private boolean hasStake = false,
            hasStone = false,
            hasOverfall = false;
    /**
     * Draw offsets place each item image relative to its slot point; a stake at (100, 80) has its
     * image drawn at (50, 35).
     */
    private int stakeDrawX, stakeDrawY;
    private int stoneDrawX, stoneDrawY;
    private int overfallDrawX, overfallDrawY;
    /**
     * Hit offsets move the collision box relative to the slot point. A stake at (100, 80) gets a
     * 58 by 58 box with its top-left at (71, 35), and that box, not the image, blocks placement,
     * drift and casting.
     */
    private int stakeHitX, stakeHitY;
    private int stoneHitX, stoneHitY;
    private int overfallHitX, overfallHitY;
    /**
     * Collision boxes at the origin, built in onEnter only for item kinds the area uses.
     * slotAreaFor copies one before moving it, so these stay at the origin.
     */
    private Rect stakeArea, stoneArea, overfallArea;

    /**
     * Lines of the warning file, picked by the index passed to showMessage or read directly for
     * the catch outcomes.
     */
    private String[] warningMessages;
    /** 咬钩时间计时器 */
    private int hookTimer;
    /** 上钩的鱼的ID */
    private int hookedFish;
    /** 当前目标鱼的数组下标 */
    private int targetFish;
    /** 闲散计时器 */
    private int idleTicks;
    /** 生命值消耗计时器 */
    private int lifeTimer;
    /** 放置水面物品时的尝试次数 */
    private int spawnCount;
    /** 水波与鱼漂漂移的更新间隔计数 */
    private int waveTimer;

    /**
     * FishingScene initializer.
     * @param game the {@link FishingCanvas} instance
     */
    public FishingScene(FishingCanvas game) {
        state = 0;
        // Eight fish of nine ints each: species, mass, direction index into DIRECTIONS, x, y,
        // lifetime ticks left, steps left in the current direction, visibility counter and bonus
        // score.
        fishes = new int[8][9];
        spriteFrames = new short[8][];
        attractChances = new int[5];
        biteChances = new int[5];
        fishSizeRanges = new int[5][2];
        // -1 in hookedFish and targetFish means no fish, and the checks in onUpdate test for
        // exactly this value.
        hookedFish = -1;
        targetFish = -1;
        gearData = new int[6][][];
        hookOffset = new Point();
        bobFlip = true;
        spawnCount = 0;
        attach(game);
    }

    /**
     * Fill up a random spawn slot in the water.
     *
     * @param slot the slot type
     */
    private void placeSpawnSlot(int slot) {
        Rect rect = null, slotArea;
        Point pos = new Point();
        int i, j;
        // Tries random points in the water until the item's collision box overlaps none of the
        // items already placed, counting every try in spawnCount.
        while (true) {
            // The random point is the item's anchor, so its box may reach past the water edge; a
            // stake at x 10 has a box starting at x -19.
            pos.x = random(waterArea.width());
            pos.y = random(waterArea.height());
            spawnCount++;
            slotArea = slotAreaFor(pos, slot);
            rect = new Rect();
            // 检查是否和已有的水面物品重合
            boolean fits = true;
            // Null entries are not placed yet and so are skipped in the overlap test.
            for (i = 0; i < spawnSlots.length; i++) {
                if (spawnSlots[i] == null) {
                    continue;
                }
                rect = getSlotArea(i);
                if (rect.overlaps(slotArea)) {
                    fits = false;
                    break;
                }
            }
            if (fits) {
                break;
            }
        }
        // 将该slot插入table中，坐标升序排列
        for (i = 0; i < spawnSlots.length; i++) {
            // Inserts the point so the table stays sorted by y, then by x; paint relies on this
            // order to draw items back to front and to place the bobber among them.
            if (spawnSlots[i] == null) {
                spawnSlots[i] = pos;
                slotStakeTypes[i] = slot;
                return;
            }
            // Example: with placed y values 20, 50 and 80, a new point at y 50 with a smaller x
            // lands at index 1, and the old 50 and 80 move to indexes 2 and 3.
            if (spawnSlots[i].y > pos.y
                    || (spawnSlots[i].y == pos.y && spawnSlots[i].x > pos.x)) {
                // 将排在该slot后的已有slot品向后移动
                for (j = spawnSlots.length; --j > i;) {
                    // Shifting from the end drops the last entry, which is still null because the
                    // table is sized to exactly the number of items placed.
                    spawnSlots[j] = spawnSlots[j-1];
                    slotStakeTypes[j] = slotStakeTypes[j-1];
                }
                spawnSlots[i] = pos;
                slotStakeTypes[i] = slot;
                return;
            }
        }
    }

    /**
     * Fill up a fish with random specifications.
     * @param index the fish index
     */
    private void initFish(int index) {
        int[] fish = fishes[index];
        // The species (0 to 4) picks a row of fishSizeRanges, so onEnter must fill those ranges
        // before any fish is made.
        fish[0] = random(5);
        // Mass is the species minimum plus a random part of its span; with minimum 20 and span 100
        // it is 20 + random(100).
        fish[1] = fishSizeRanges[fish[0]][0]
                + random(fishSizeRanges[fish[0]][1]);
        fish[2] = 0;
        // Lifetime of 300 + random(300) ticks. onUpdate counts it down and respawns the fish once
        // it reaches zero.
        fish[5] = 300 + random(300);
        fish[6] = 0;
        // Starting at -random(10), the visibility counter must count down to -10 before the fish
        // may show, so a new fish stays hidden for a random number of ticks.
        fish[7] = -random(10);
        fish[8] = 0; // 额外分数
        // Species 1 always starts near a random item. Other species do so only when random(10)
        // exceeds 2. With no items, every fish starts anywhere in the water.
        if (spawnSlots != null && (fish[0] == 1
                || random(10) > 2)) {
            // 随机获取一个碎石slot
            Rect slot = getSlotArea(random(spawnSlots.length));
            // Picks a random spot inside the chosen item's collision box, which can lie partly
            // outside the water, hence the clamps below.
            fish[3] = slot.left + random(slot.width());
            fish[4] = slot.top + random(slot.height());
            // 进行越界检查
            if (fish[3] < 0) {
                // x is clamped to the screen width, which is also the water width, and y to the
                // water height.
                fish[3] = 0;
            } else if (fish[3] > super.display.screenWidth) {
                fish[3] = super.display.screenWidth;
            }
            if (fish[4] < 0) {
                fish[4] = 0;
            } else if (fish[4] > waterArea.height()) {
                fish[4] = waterArea.height();
            }
        } else {
            fish[3] = random(waterArea.width());
            fish[4] = random(waterArea.height());
        }
        // Sprite frame index 0 follows the direction, mapping directions 0 to 3 onto 2 to 5;
        // onUpdate applies the same mapping at each turn.
        spriteFrames[index][0] = (short) (fish[2] + 2);
    }

    /**
     * 释放该场景的所有图片资源
     */
    private void releaseImages() {
        // Called before another screen runs. loadImages must follow before paint runs again, since
        // paint reads waterImage and uiImage directly.
        uiImage = null;
        waterImage = null;
        lifeBarImage = null;
        stakeImage = null;
        stoneImage = null;
        overfallImage = null;
        sceneAnimation.sheet.releaseImages();
    }

    /**
     * Get the game area of the spawn slot.
     * @param index the spawn slot index
     * @return the game area
     */
    private Rect getSlotArea(int index) {
        // This returns null for an empty slot. The callers in onUpdate use the result unchecked,
        // which holds only because onEnter fills every slot before updates run.
        if (spawnSlots[index] == null) {
            return null;
        }
        // Builds a new Rect on each call, so callers may widen or move it freely, as the snag
        // check in onUpdate does.
        return slotAreaFor(spawnSlots[index], slotStakeTypes[index]);
    }

    /**
     * 获取水面物品的碰撞区域
     * @param pos 坐标
     * @param stakeType 种类
     * @return 碰撞矩形
     */
    private Rect slotAreaFor(Point pos, int stakeType) {
        // For a kind other than 0, 1 or 2 the Rect is returned as newly built. The origin box for
        // a kind exists only if the current area placed that kind.
        Rect rect = new Rect();
        switch (stakeType) {
            case 0:
                // Copying keeps stakeArea at the origin so the same box serves every stake.
                rect.copyFrom(stakeArea);
                rect.translate(pos.x + stakeHitX,
                        pos.y + stakeHitY);
                break;
            case 1:
                rect.copyFrom(stoneArea);
                rect.translate(pos.x + stoneHitX,
                        pos.y + stoneHitY);
                break;
            case 2:
                rect.copyFrom(overfallArea);
                rect.translate(pos.x + overfallHitX,
                        pos.y + overfallHitY);
                break;
        }
        return rect;
    }
    
    /**
     * 设置钓鱼场景状态
     * @param state 状态
     */
    private void setState(int state) {
        this.state = state;
        switch (state) {
            // 收杆
            case 0:
                // Reinitialising the hooked fish replaces a caught or lost fish with a new one at
                // a new spot.
                if (hookedFish != -1) {
                    initFish(hookedFish);
                }
                hookedFish = -1;
                targetFish = -1;
                // Clearing lifeTimer stops the life drain, and clearing idleTicks restarts the
                // timeout count for the next cast.
                hookTimer = idleTicks = 0;
                lifeTimer = 0;
                break;
            // 抛竿
            case 1:
                // bobFlip follows the water row under the bobber. Paint shifts even 10-pixel rows
                // by +bobOffset and odd rows by -bobOffset, so a bobber at y 45 (row 4) gets true
                // and one at y 55 (row 5) gets false.
                if (((bobberPos.y / 10) & 1) == 0) {
                    bobFlip = true;
                } else {
                    bobFlip = false;
                }
                hookOffset.x = 0;
                hookOffset.y = 0;
                // The first rod animation depends on the equipped float, and onUpdate swaps it
                // when a fish arrives. A float id other than 0 to 2 keeps the previous
                // rodAnimation.
                switch (display.equippedItems[2]) {
                    case 0:
                        rodAnimation = ShapeSet.createState(6, 1, 8);
                        break;
                    case 1:
                        rodAnimation = ShapeSet.createState(9, 1, 8);
                        break;
                    case 2:
                        rodAnimation = ShapeSet.createState(11, 1, 8);
                        break;
                }
                // 扣除鱼饵
                display.itemData[4][display.equippedItems[4]]--;
                display.itemData[5][display.equippedItems[5]]--;
                // 开始生命值消耗计时
                lifeTimer = 60;
                break;
        }
    }

    /**
     * 读取鱼的增益表与钓场表，计算各鱼种的吸引概率与咬钩概率。
     */
    private void loadFishTables() {
        GameData fs = new GameData();
        // specialType -1 matches no species, so the buff adds nothing unless its row's area equals
        // the current area.
        int i, specialType = -1, specialProb = 0;
        int[][] fishBuffsTable = fs.loadTable("/fishbuff.jdat");
        int[][] fishSpotTable = fs.loadTable("/fishplace.jdat");
        // The buff row at buffIndex holds area, species and extra bite chance in columns 0 to 2.
        if (areaId == fishBuffsTable[display.buffIndex][0]) {
            specialType = fishBuffsTable[display.buffIndex][1];
            specialProb = fishBuffsTable[display.buffIndex][2];
        }
        for (i = 0; i < 5; i++) {
            attractChances[i] = 0;
            // Gear rows keep per-species values in columns 1 to 5, so species i reads column i +
            // 1.
            attractChances[i] +=
                    gearData[4][display.equippedItems[4]][i + 1];
            attractChances[i] +=
                    gearData[5][display.equippedItems[5]][i + 1];

            biteChances[i] = 0;
            biteChances[i] +=
                    gearData[2][display.equippedItems[2]][i + 1];
            // The line adds its column 1 to every species alike.
            biteChances[i] += gearData[3][display.equippedItems[3]][1];
            biteChances[i] += fishSpotTable[areaId][i];
            biteChances[i] += attractChances[i];
            if (i == specialType) {
                biteChances[i] += specialProb;
            }
            biteChances[i] /= 5;
            // The 30 is added after bite is computed, so it raises only the attraction roll in
            // onUpdate, not the bite roll.
            attractChances[i] += 30;
        }
    }

    /**
     * 加载钓鱼场景相关的所有图片
     */
    private void loadImages() {
        // The animation project is reloaded on every call because releaseImages also releases the
        // sheet's images.
        sceneAnimation.load("/game.prj", display);
        uiImage = FishingCanvas.loadImage("/fish_ui.png");
        waterImage = FishingCanvas.loadImage("/fish_water.png");
        lifeBarImage = FishingCanvas.loadImage("/town_lifebar.png");
        // Item images load here only for kinds this area uses. On the first onEnter the has-flags
        // are still false, so onEnter loads those images itself.
        if (hasStake && stakeImage == null) {
            stakeImage = FishingCanvas.loadImage("/fish_stake.png");
        }
        if (hasStone && stoneImage == null) {
            stoneImage = FishingCanvas.loadImage("/fish_stone.png");
        }
        if (hasOverfall && overfallImage == null) {
            overfallImage = FishingCanvas.loadImage("/fish_overfall.png");
        }
    }
    
    /**
     * 显示钓鱼场景状态下的停顿警告。
     * @param index the warning index
     */
    private void showMessage(int index) {
        // Images are dropped while screen 101 shows the label and are reloaded afterwards, the
        // same pattern used around every other screen this scene runs.
        releaseImages();
        display.label = warningMessages[index];
        display.sceneResult = 20;
        runScreen((byte) 101);
        display.label = null;
        loadImages();
        // Clears the first 21 key states so keys pressed while the message was up are not acted on
        // when the scene resumes.
        for (int i = 0; i < 21; i++) {
            display.keyStates[i] = 0;
        }
    }

    public final void onExit() {
        // Restores the music that onEnter replaced with the fishing tune.
        super.display.stopMusic();
        super.display.playMusic("/main.mid", -1);
    }

    public final void onEnter() {
        GameData fs = new GameData();
        // Images load first because the layout below is measured from the UI and water images.
        loadImages();
        warningIndex = 0;
        // The UI panel sits at the bottom of the screen; the life bar starts 77 pixels in and 5
        // pixels below the panel's top.
        waterTopY = super.display.screenHeight - uiImage.getHeight();
        lifeBarX = 77;
        lifeBarY = waterTopY + 5;
        warningMessages = fs.loadLines("/warning.msg", 0);
        // Rows are 10 pixels tall and counted rounding up, so a 95-pixel water image gives 10
        // rows.
        waterTileRows = waterImage.getHeight() / 10;
        if (waterImage.getHeight() % 10 != 0) {
            waterTileRows++;
        }
        waterArea = new Rect(0, 0,
                super.display.screenWidth,
                waterImage.getHeight());
        // Columns round up the same way; a 240-pixel screen with a 100-pixel tile gives 3 columns,
        // the last drawn partly off screen.
        waterTileCols = super.display.screenWidth
                / waterImage.getWidth();
        if (super.display.screenWidth
                % waterImage.getWidth() != 0) {
            waterTileCols++;
        }
        // The wave and drift step runs when waveTimer drops below zero, so starting from 3 it
        // fires on every fourth update.
        waveTimer = 3;
        int i;
        // 当前钓场决定水面物品的种类和数目
        areaId = super.display.sceneResult;
        int stakeCnt = 0, stoneCnt = 0, overfallCnt = 0;
        switch (areaId) {
            case 0:
                overfallCnt = 8;
                break;
            case 1:
                stoneCnt = 6;
                overfallCnt = 5;
                break;
            case 2:
                stoneCnt = 8;
                break;
            case 3:
                stakeCnt = 4;
                stoneCnt = 6;
                break;
            case 4:
                stakeCnt = 5;
                break;
        }
        // 水面水桩，石头，瀑布初始化，并生成相应数目
        if (stakeCnt != 0) {
            stakeImage = FishingCanvas.loadImage("/fish_stake.png");
            stakeDrawX = -50;
            stakeDrawY = -45;
            stakeHitX = -29;
            stakeHitY = -45;
            stakeArea = new Rect(0, 0, 58, 58);
            hasStake = true;
        }
        if (stoneCnt != 0) {
            stoneImage = FishingCanvas.loadImage("/fish_stone.png");
            stoneDrawX = -28;
            stoneDrawY = -17;
            stoneHitX = -18;
            stoneHitY = -17;
            stoneArea = new Rect(0, 0, 38, 22);
            hasStone = true;
        }
        if (overfallCnt != 0) {
            overfallImage = FishingCanvas.loadImage("/fish_overfall.png");
            overfallDrawX = -30;
            overfallDrawY = -19;
            overfallHitX = -30;
            overfallHitY = -19;
            overfallArea = new Rect(0, 0, 62, 22);
            hasOverfall = true;
        }
        // Stakes are placed first, then stones, then overfalls, so each later item must find room
        // around the earlier ones.
        int slotCount = stakeCnt + stoneCnt + overfallCnt;
        if (slotCount > 0) {
            spawnSlots = new Point[slotCount];
            slotStakeTypes = new int[slotCount];
            for (int j = 0; j < stakeCnt; j++) {
                placeSpawnSlot(0);
            }
            for (int j = 0; j < stoneCnt; j++) {
                placeSpawnSlot(1);
            }
            for (int j = 0; j < overfallCnt; j++) {
                placeSpawnSlot(2);
            }
        }
        // The bobber starts at the centre of the water.
        bobberPos = waterArea.center();
        // 随机选取水面边缘上的一点作为鱼漂漂移的目标
        switch (random(4)) {
            case 0:
                driftTarget = new Point(0,
                        random(waterArea.height()));
                break;
            case 1:
                driftTarget = new Point(waterArea.width(),
                        random(waterArea.height()));
                break;
            case 2:
                driftTarget = new Point(random(waterArea.width()), 0);
                break;
            case 3:
                driftTarget = new Point(random(waterArea.width()),
                        waterArea.height());
                break;
        }
        // 待机动画
        idleAnimation = ShapeSet.createState(0, 1, 4);
        // 抛竿动画
        castAnimation = ShapeSet.createState(1, 1, 1);
        // 黑棒鱼鱼种体重范围
        int[][] blackData = fs.loadTable("/fish_black.jdat");
        // Each weight table is read heaviest first: column 0 of its last row is the minimum and
        // the first row minus the last is the span. A table running from 120 down to 20 gives
        // minimum 20 and span 100.
        fishSizeRanges[0][0] = blackData[blackData.length - 1][0];
        fishSizeRanges[0][1] = blackData[0][0]
                - blackData[blackData.length - 1][0];
        // 石斑鱼鱼种体重范围
        int[][] groupData = fs.loadTable("/fish_grouper.jdat");
        fishSizeRanges[1][0] = groupData[groupData.length - 1][0];
        fishSizeRanges[1][1] = groupData[0][0]
                - groupData[groupData.length - 1][0];
        // 鹦鹉鱼体重范围
        int[][] parrotData = fs.loadTable("/fish_parrot.jdat");
        fishSizeRanges[2][0] = parrotData[parrotData.length - 1][0];
        fishSizeRanges[2][1] = parrotData[0][0]
                - parrotData[parrotData.length - 1][0];
        // scent鱼种体重范围
        int[][] scentData = fs.loadTable("/fish_scent.jdat");
        fishSizeRanges[3][0] = scentData[scentData.length - 1][0];
        fishSizeRanges[3][1] = scentData[0][0]
                - scentData[scentData.length - 1][0];
        // 麻雀鱼鱼种体重范围
        int[][] sparrowData = fs.loadTable("/fish_sparrow.jdat");
        fishSizeRanges[4][0] = sparrowData[sparrowData.length - 1][0];
        fishSizeRanges[4][1] = sparrowData[0][0]
                - sparrowData[sparrowData.length - 1][0];
        // Fish are made only after the spawn slots and weight ranges exist, because initFish reads
        // both.
        for (i = 0; i < fishes.length; i++) {
            spriteFrames[i] = ShapeSet.createState(2, 1, 4);
            initFish(i);
        }
        // 加载所有钓鱼相关数据
        gearData[0] = fs.loadTable("/fishrod.jdat");
        gearData[1] = fs.loadTable("/rolltool.jdat");
        gearData[2] = fs.loadTable("/float.jdat");
        gearData[3] = fs.loadTable("/line.jdat");
        gearData[4] = fs.loadTable("/fishbait.jdat");
        gearData[5] = fs.loadTable("/bait.jdat");

        // loadFishTables reads areaId and the equipped rows of gearData, so both must be set
        // before this call.
        loadFishTables();
        super.display.stopMusic();
        super.display.playMusic("/fish.mid", -1);
    }

    public final void paint(Graphics g) {
        // rowFlip alternates per 10-pixel row, so neighbouring strips shift in opposite directions
        // by bobOffset, which only takes -1, 0 or 1.
        boolean rowFlip = true;
        // The clip band starts 8 pixels tall at the top and moves down 10 per row, leaving two
        // pixels per row to the unshifted first pass.
        Rect rect = new Rect(0, 0, super.display.screenWidth, 8);
        // This local holds the water tile width, not the screen width.
        int screenWidth = waterImage.getWidth();
        int x = 0, i;
        int j;
        // 绘制背景
        for (i = 0; i < waterTileCols; i++) {
            // 背景反射部分
            super.display.drawImageAt(g, waterImage, x, 0, false);
            x += screenWidth;
        }
        for (i = 0; i < waterTileRows; i++) {
            x = 0;
            for (j = 0; j < waterTileCols; j++) {
                // 水波动画
                if (rowFlip) {
                    super.display.drawImageClipped(g, waterImage,
                            x, bobOffset, false, rect);
                } else {
                    super.display.drawImageClipped(g, waterImage,
                            x, -bobOffset, false, rect);
                }
                x += screenWidth;
            }
            rowFlip = !rowFlip;
            rect.translate(0, 10);
        }
        // The sprite sheet is bounded by the water rectangle while fish and bobber draw, and the
        // bound is cleared before the UI panel.
        sceneAnimation.sheet.bounds = waterArea;
        // 绘制所有鱼
        for (i = 0; i < fishes.length; i++) {
            // Only fish whose visibility counter is positive are drawn; hidden fish still move and
            // can bite.
            if (fishes[i][7] > 0) {
                spriteFrames[i][3] = 1;
                sceneAnimation.draw(fishes[i][3],
                        fishes[i][4], g, spriteFrames[i]);
            }
        }
        // 根据鱼漂位置的前后关系绘制道具
        boolean flag = false;
        // flag records that the bobber has been drawn. Since items are sorted by y, the bobber
        // goes just before the first stake or stone at or below it, so that item and later ones
        // can cover it. Overfalls are never used to fix this spot.
        if (spawnSlots != null) {
            for (i = 0; i < spawnSlots.length; i++) {
                if (!flag && slotStakeTypes[i] != 2) {
                    if (bobberPos.y <= spawnSlots[i].y) {
                        switch (state) {
                            case 1:
                                // 抛竿
                                castAnimation[3] = 1;
                                sceneAnimation.draw(bobberPos.x, bobberPos.y,
                                        g, castAnimation);
                                // Finishing the cast animation here is what moves state from 1 to
                                // 2; the same check below covers the case where no item follows
                                // the bobber.
                                if (sceneAnimation.isFinished(castAnimation)) {
                                    ShapeSet.resetState(castAnimation);
                                    state++;
                                }
                                break;
                            case 2:
                                // 鱼竿状态
                                rodAnimation[3] = 1;
                                sceneAnimation.draw(
                                        bobberPos.x + hookOffset.x,
                                        bobberPos.y + hookOffset.y,
                                        g, rodAnimation);
                                break;
                        }
                        flag = true;
                    }
                }
                switch (slotStakeTypes[i]) {
                    case 0:
                        super.display.drawImageAt(g, stakeImage,
                                stakeDrawX + spawnSlots[i].x,
                                stakeDrawY + spawnSlots[i].y,
                                false);
                        break;
                    case 1:
                        super.display.drawImageAt(g, stoneImage,
                                stoneDrawX + spawnSlots[i].x,
                                stoneDrawY + spawnSlots[i].y,
                                false);
                        break;
                    case 2:
                        super.display.drawImageAt(g, overfallImage,
                                overfallDrawX + spawnSlots[i].x,
                                overfallDrawY + spawnSlots[i].y,
                                false);
                        break;
                }
            }
        }
        // Not drawn yet means no stake or stone lies at or below the bobber, so it goes on top of
        // every item.
        if (!flag) {
            switch (state) {
                case 1:
                    // 抛竿
                    castAnimation[3] = 1;
                    sceneAnimation.draw(bobberPos.x, bobberPos.y,
                            g, castAnimation);
                    if (sceneAnimation.isFinished(castAnimation)) {
                        ShapeSet.resetState(castAnimation);
                        state++;
                    }
                    break;
                case 2:
                    rodAnimation[3] = 1;
                    sceneAnimation.draw(bobberPos.x + hookOffset.x,
                            bobberPos.y + hookOffset.y,
                            g, rodAnimation);
                    break;
            }
        }
        // In state 0 the idle bobber is always drawn after every item.
        switch (state) {
            case 0:
                // 待机动画
                idleAnimation[3] = 1;
                sceneAnimation.draw(bobberPos.x, bobberPos.y, g, idleAnimation);
                break;
        }
        sceneAnimation.sheet.bounds = null;
        // 绘制底部信息框
        super.display.drawImageAt(g, uiImage, 0, waterTopY, false);
        // 绘制生命条（显示的条数为当前生命值除以2，即200生命值则显示100条生命条）
        x = super.display.life >> 1;
        for (i = 0; i < x; i++) {
            super.display.drawImageAt(g, lifeBarImage,
                    lifeBarX + i, lifeBarY, false);
        }
    }

    public final void onUpdate() {
        // k first holds the fish count and is later reused for item kinds and screen results.
        int i, k = fishes.length;
        // Check for lifebar
        if (super.display.life <= 0) {
            // Zero life ends the visit: the message shows and the scene exits to screen 5 without
            // running anything else this tick.
            super.display.life = 0;
            showMessage(12);
            exitTo((byte) 5);
            return;
        }
        if (lifeTimer > 0) {
            lifeTimer--;
            if (lifeTimer == 0) {
                // Each 60 ticks with a line out costs 1 life, or 2 while a fish nibbles.
                // setState(0) clears lifeTimer, so no life drains between casts.
                if (rodAnimation[2] == 4) {
                    super.display.life -= 2;
                } else {
                    super.display.life--;
                }
                super.display.fullRepaint = true;
                lifeTimer = 60;
            }
        }
        if (hookTimer > 0) {
            hookTimer--;
        }
        // Idle timeout: from the 100th tick in state 2, every tenth tick has a 5% chance to end
        // the cast with message 3. Only setState(0) clears idleTicks.
        if (state == 2) {
            idleTicks++;
            if (idleTicks >= 100) {
                if ((idleTicks % 10) == 0 && random(100) < 5) {
                    showMessage(3);
                    setState(0);
                }
            }
        }
        // bobOffset swings 0, 1, 0, -1, 0 and on, one step per wave tick. hookOffset makes the
        // cast bobber move with the water row it sits on.
        if (--waveTimer < 0) {
            bobOffset += bobDirection;
            if (bobOffset <= -1) {
                bobDirection = 1;
            } else if (bobOffset >= 1) {
                bobDirection = -1;
            }
            hookOffset.x = 0;
            if (bobFlip) {
                hookOffset.y = bobOffset;
            } else {
                hookOffset.y = -bobOffset;
            }
            // 按浮标种类的概率使鱼漂向目标点漂移
            Point bobberTarget = new Point(bobberPos);
            boolean success = false;
            // Drift happens only with the line out and no fish beside the bobber; here targetFish
            // still holds the previous tick's value, since it is reset further down. Float 0
            // drifts on 50% of wave ticks, float 1 on 30%, and any other float never drifts.
            if (state == 2 && targetFish == -1) {
                switch (display.equippedItems[2]) {
                    case 0:
                        if (random(100) < 50) {
                            success = true;
                        }
                        break;
                    case 1:
                        if (random(100) < 30) {
                            success = true;
                        }
                        break;
                }
                if (success) {
                    // One pixel per axis toward the target, so the bobber can move diagonally.
                    if (bobberTarget.x > driftTarget.x) {
                        bobberTarget.x--;
                    } else if (bobberTarget.x < driftTarget.x) {
                        bobberTarget.x++;
                    }
                    if (bobberTarget.y > driftTarget.y) {
                        bobberTarget.y--;
                    } else if (bobberTarget.y < driftTarget.y) {
                        bobberTarget.y++;
                    }
                    // A step that would enter an item's collision box is dropped, leaving the
                    // bobber where it was for this tick.
                    if (spawnSlots != null) {
                        for (i = 0; i < spawnSlots.length && success; i++) {
                            Rect rect = getSlotArea(i);
                            if (rect.containsPoint(bobberTarget)) {
                                success = false;
                            }
                        }
                    }
                    if (success) {
                        bobberPos.x = bobberTarget.x;
                        bobberPos.y = bobberTarget.y;
                    }
                }
            }
            waveTimer = 3;
            addDirtyRect(waterArea);
        }
        // 刷新并更新鱼的状态
        Rect rect = new Rect(0, 0, 21, 21);
        // targetFish is recomputed every tick as the first fish, in array order, within one pixel
        // of the bobber on both axes.
        targetFish = -1;
        // The 21 by 21 attraction box is centred on the bobber, reaching 10 pixels to each side.
        rect.translate(bobberPos.x - 10, bobberPos.y - 10);
        for (i = 0; i < k; i++) {
            int[] fish = fishes[i];
            // 刷新鱼的状态
            if (fishes[i][5] <= 0) {
                // A fish whose lifetime is spent respawns with a new species, mass and place.
                initFish(i);
            }
            fishes[i][5]--;
            if (targetFish == -1 && state == 2) {
                if (Math.abs(fish[3] - bobberPos.x) <= 1
                        && Math.abs(fish[4] - bobberPos.y) <= 1) {
                    targetFish = i;
                    // A bite is rolled only while the rod shows the nibble animation
                    // (rodAnimation[2] of 4) and nothing is hooked. With a bite chance of 9, each
                    // such tick has a 9% chance. A bite starts a 30-tick window for key 12. On the
                    // tick a fish first arrives the rod still shows the cast animation, so the
                    // earliest roll comes on the next tick.
                    if (hookedFish == -1 && rodAnimation[2] == 4) {
                        // 概率判断鱼是否成功咬钩
                        if (random(100) < biteChances[fish[0]]) {
                            hookedFish = i;
                            hookTimer = 30;
                        }
                    }
                }
            }
            // 移动鱼
            if (targetFish != i) {
                // While steps remain, a fish walks one pixel per tick. The continue skips the
                // visibility countdown and the bounds check for that tick, so both run only once
                // the walk ends.
                if (fish[6] > 0) {
                    // 根据鱼的方向移动鱼
                    fish[3] += DIRECTIONS[fish[2]].x;
                    fish[4] += DIRECTIONS[fish[2]].y;
                    fish[6]--;
                    continue;
                }
                // New headings are chosen only in state 2, on 10% of ticks; in other states a fish
                // with no steps left stays put.
                if (state == 2 && random(100) < 10) {
                    // Attraction needs no current target, the fish inside the box, and a roll
                    // under attractChances. The fish then heads straight at the bobber along x
                    // first, and along y only when x already matches, for exactly the distance: a
                    // fish 6 pixels right of the bobber gets direction 3 and 6 steps.
                    if (targetFish == -1 && rect.contains(fish[3], fish[4])
                            && random(100) < attractChances[fish[0]]) {
                        // 改变鱼的方向吸引鱼
                        if (fish[3] > bobberPos.x) {
                            fish[2] = 3;
                            fish[6] = fish[3] - bobberPos.x;
                        } else if (fish[3] < bobberPos.x) {
                            fish[2] = 1;
                            fish[6] = -(fish[3] - bobberPos.x);
                        } else if (fish[4] > bobberPos.y) {
                            fish[2] = 0;
                            fish[6] = fish[4] - bobberPos.y;
                        } else if (fish[4] < bobberPos.y) {
                            fish[2] = 2;
                            fish[6] = -(fish[4] - bobberPos.y);
                        }
                    } else {
                        // 随机改变鱼的方向
                        fish[2] = random(4);
                        // A random heading is kept for 10 + random(10) steps.
                        fish[6] = 10 + random(10);
                    }
                    // 改变鱼的贴图
                    spriteFrames[i][0] = (short) (fish[2] + 2);
                }
            } else { // 鱼在鱼漂旁
                // 改变钓竿动画
                if (hookedFish == -1) {
                    // When a fish arrives at a fresh cast, the nibble animation is chosen by float
                    // and mass: float 0 uses 6, 7 or 8 for mass under 10, under 30, or more, and
                    // floats 1 and 2 split at 20.
                    if (rodAnimation[2] == 8) {
                        switch (display.equippedItems[2]) {
                            case 0:
                                if (fish[1] < 10) {
                                    rodAnimation = ShapeSet.createState(6, 1, 4);
                                } else if (fish[1] < 30) {
                                    rodAnimation = ShapeSet.createState(7, 1, 4);
                                } else {
                                    rodAnimation = ShapeSet.createState(8, 1, 4);
                                }
                                break;
                            case 1:
                                if (fish[1] < 20) {
                                    rodAnimation = ShapeSet.createState(9, 1, 4);
                                } else {
                                    rodAnimation = ShapeSet.createState(10, 1, 4);
                                }
                                break;
                            case 2:
                                if (fish[1] < 20) {
                                    rodAnimation = ShapeSet.createState(11, 1, 4);
                                } else {
                                    rodAnimation = ShapeSet.createState(12, 1, 4);
                                }
                                break;
                        }
                    }
                } else if (rodAnimation[2] != 1) {
                    switch (display.equippedItems[2]) {
                        case 0:
                            rodAnimation = ShapeSet.createState(8, 1, 1);
                            break;
                        case 1:
                            rodAnimation = ShapeSet.createState(10, 1, 1);
                            break;
                        case 2:
                            rodAnimation = ShapeSet.createState(12, 1, 1);
                            break;
                    }
                }
            }
            // 鱼相关数据处理
            if (fish[7] <= -10) {
                // A fish stays hidden until fish[7] reaches -10. It then has a 10% chance per tick
                // to show for the sum of two random(5) rolls, but only if more than 10
                // lifetime ticks remain.
                if (random(100) < 10 && fish[5] > 10) {
                    fish[7] = random(5) + random(5);
                }
            } else {
                // A shown fish counts down through 0 into the hidden range: given 6, it is drawn
                // for six ticks, then stays hidden for ten more before the next roll at -10.
                fish[7]--;
            }
            // 防止鱼超出边界
            if (!waterArea.contains(fish[3], fish[4])) {
                // Any fish outside the water rectangle, whether it walked or spawned there,
                // respawns.
                initFish(i);
            }
        }
        if (hookedFish != -1) {
            // 若鱼超出咬钩时间但未成功上钩，则自动收竿
            if (hookTimer <= 0) {
                // hookTimer ran out with the fish still on, so message 5 shows and the cast ends.
                showMessage(5);
                setState(0);
                return;
            }
        }
        // Key 17 opens screen 18. Gear may change there, so on return the tables are recomputed
        // and any cast is cancelled.
        if (isSet(17)) {
            releaseImages();
            runScreen((byte) 18);
            loadImages();
            loadFishTables();
            setState(0);
        }
        // Key 18 leaves for screen 16, passing the area id back through result.
        if (isSet(18)) {
            result = areaId;
            exitTo((byte) 16);
            return;
        }
        // 决定键处理
        if (isSet(12)) {
            // Key 12 acts by state and then ends the tick, so the bobber cannot also move; in
            // state 1 it does nothing.
            switch (state) {
                case 0:
                    // 检查道具
                    boolean success = true;
                    int[][] itemData = display.itemData;
                    int[] counts = display.equippedItems;
                    // Each of the six equipped gear kinds needs a count above zero to cast.
                    for (i = 0; i < 6; i++) {
                        if (itemData[i][counts[i]] <= 0) {
                            success = false;
                            break;
                        }
                    }
                    if (!success) {
                        showMessage(1);
                        return;
                    }
                    // 检查水面物品位置
                    k = -1;
                    // The bobber may not be cast inside an item's collision box; messages 7, 8 and
                    // 9 match stake, stone and overfall.
                    if (spawnSlots != null) {
                        for (i = 0; i < spawnSlots.length; i++) {
                            if (getSlotArea(i).containsPoint(bobberPos)) {
                                k = slotStakeTypes[i];
                                break;
                            }
                        }
                    }
                    if (k != -1) {
                        showMessage(7 + k);
                        return;
                    }
                    setState(1);
                    break;
                case 2:
                    // Pressing with nothing hooked pulls the line in empty, with message 2.
                    if (hookedFish == -1) {
                        showMessage(2);
                        setState(0);
                        return;
                    }
                    if (hookTimer > 0) {
                        // 检查鱼漂是否在水面物品旁边
                        success = false;
                        // A hooked fish within 10 pixels of any item's collision box snags on 30%
                        // of tries, costing one float and one line.
                        if (spawnSlots != null) {
                            for (i = 0; i < spawnSlots.length; i++) {
                                rect = getSlotArea(i);
                                rect.left -= 10;
                                rect.right += 10;
                                rect.top -= 10;
                                rect.bottom += 10;
                                if (rect.containsPoint(bobberPos)) {
                                    success = true;
                                    break;
                                }
                            }
                        }
                        if (success && random(100) < 30) {
                            showMessage(4);
                            // 损失浮标和线
                            display.itemData[2][display.equippedItems[2]]--;
                            display.itemData[3][display.equippedItems[3]]--;
                            setState(0);
                            return;
                        }
                        // 钓鱼成功
                        display.caughtFish = fishes[hookedFish];
                        // Landing a fish costs life, taken from column 1 of the rod and roll-tool
                        // rows; screen 20 then plays the catch, and its result picks the outcome.
                        display.life -= gearData[0][display.equippedItems[0]][1];
                        display.life -= gearData[1][display.equippedItems[1]][1];
                        releaseImages();
                        k = runScreen((byte) 20);
                        // A positive result records the fish in the first catches row whose column
                        // 0 is -1. With no free row nothing is recorded, but screen 21 still runs.
                        if (k > 0) {
                            display.label = warningMessages[20];
                            display.sceneResult = 20;
                            runScreen((byte) 101);
                            display.label = null;
                            int fishType = fishes[hookedFish][0];
                            int mass = fishes[hookedFish][1];
                            int scoreBonus = fishes[hookedFish][8];
                            int r = -1;
                            for (i = 0; i < display.catches.length; i++) {
                                if (display.catches[i][0] == -1) {
                                    r = i;
                                    break;
                                }
                            }
                            if (r != -1) {
                                display.catches[r][0] = fishType;
                                display.catches[r][1] = mass;
                                display.bonusScore += scoreBonus;
                                // fishRecords keeps, per species, the heaviest mass in column 0
                                // and in column 1 the highest number of that species held in
                                // catches at once.
                                if (display.fishRecords[fishType][0] < mass) {
                                    display.fishRecords[fishType][0] = mass;
                                }
                                k = 0;
                                for (i = 0; i < display.catches.length; i++) {
                                    if (display.catches[i][0] == fishType) {
                                        k++;
                                    }
                                }
                                if (display.fishRecords[fishType][1] < k) {
                                    display.fishRecords[fishType][1] = k;
                                }
                            }
                            runScreen((byte) 21);
                        } else if (k == -1) {
                            display.label = warningMessages[6];
                            display.sceneResult = 20;
                            runScreen((byte) 101);
                            display.label = null;
                            display.itemData[2][display.equippedItems[2]]--;
                            display.itemData[3][display.equippedItems[3]]--;
                        } else if (k == -2) {
                            display.label = warningMessages[10];
                            display.sceneResult = 20;
                            runScreen((byte) 101);
                            display.label = null;
                            display.itemData[0][display.equippedItems[0]]--;
                            display.itemData[2][display.equippedItems[2]]--;
                            display.itemData[3][display.equippedItems[3]]--;
                        } else if (k == -3) {
                            display.label = warningMessages[11];
                            display.sceneResult = 20;
                            runScreen((byte) 101);
                            display.label = null;
                        }
                        // Images come back before the reset because paint needs them on the next
                        // frame.
                        loadImages();
                        setState(0);
                    } else {
                        // 鱼脱钩
                        showMessage(3);
                        setState(0);
                    }
                    break;
            }
            return;
        }
        // Steering is allowed only in state 0.
        if (state != 0) {
            return;
        }
        // 方向键移动鱼漂
        if (isFlagged(15)) {
            // Moves one axis per tick, 3 pixels, clamped to the water rectangle; left wins over
            // right, then up over down.
            bobberPos.x =
                    Math.max(waterArea.left, bobberPos.x - 3);
        } else if (isFlagged(16)) {
            bobberPos.x =
                    Math.min(waterArea.right, bobberPos.x + 3);
        } else if (isFlagged(13)) {
            bobberPos.y =
                    Math.max(waterArea.top, bobberPos.y - 3);
        } else if (isFlagged(14)) {
            bobberPos.y =
                    Math.min(waterArea.bottom, bobberPos.y + 3);
        }
    }

}
