/*
 * Models the game's entities in one class: the player, enemies, projectiles, hit sparks, damage
 * numbers, item pickups and scripted props, each handled according to its kind. A call to
 * updateActor first honours hit stop, then runs any scripted move, advances the animation, runs
 * the actor's script and applies a state queued with setState or queueState through startQueued.
 * It then dispatches to a kind-specific handler; the player and enemy handlers end in
 * applyPhysics. A state is a row index into actionTable, a table of 5-byte rows that name the
 * animation action, the hit effect a victim reacts with, reach flags, and loop or sound data.
 * Combat takes two steps: checkHits on the victim records wasHit and attacker, and the victim's
 * own handler later calls applyDamage and picks a reaction state. Shared state lives in the static
 * player and focusedActor references and in Game's globals, and scripts run from Game.scripts with
 * a stack of return frames for nested calls.
 */
import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * x is the horizontal world position. baseY is the ground line the actor stands on, and y is
     * the drawn height. y equals baseY on the ground and is smaller while a negative jumpVel lifts
     * the actor, which is what the landing checks y >= baseY rely on.
     */
    public int x;
    public int y;
    public int baseY;
    /**
     * While hitStopTicks is above zero, updateActor only counts it down and returns, freezing the
     * actor. Attack states set hitStopLength. When updateEnemy handles a hit, it copies the
     * attacker's hitStopLength into the victim's hitStopTicks and raises the attacker's own
     * hitStopTicks to at least that length, so both pause together.
     */
    public int hitStopTicks = 0;
    public int hitStopLength = 0;
    public ActorTemplate template;
    /**
     * When not -1, draw shows this frame id instead of anim[0]. setAnimation resets it to -1
     * whenever it restarts or changes the action.
     */
    private byte frameOverride = -1;
    // [0] frame id, [1] action, [2] frame index, [3] frame tick
    private int[] anim = new int[4];
    /**
     * A hidden actor is not drawn by draw or drawFrame, and rectsOverlap called on it answers
     * false.
     */
    private boolean hidden;
    /**
     * Set by updateAnimation from template.advance and cleared by setAnimation. The update
     * handlers read it to leave one-shot states.
     */
    public boolean animEnded;
    public short[] imageIds;
    /**
     * When set, contains and rectsOverlap called on this actor both answer false, so its trigger
     * box and its box overlap tests never match.
     */
    private boolean untouchable;
    /**
     * Passed to template.advance. startQueued sets it from column 4 of the new state's row, so
     * only a row whose column 4 is 1 loops.
     */
    private boolean animLoop = true;
    /**
     * The victim's checkHits sets landedHit on the attacker, and updateEnemy clears it once the
     * attacker's animation ends. wasHit and attacker are set on the victim and consumed by
     * updatePlayer or updateEnemy. Damage number actors reuse wasHit to carry the critical flag.
     */
    public boolean landedHit;
    public boolean wasHit;
    /**
     * updateEnemy raises it when an enemy that is already dead is knocked down again, and lowers
     * it when an enemy without knockback rows is launched while airborne. Enemy states 7, 15 and
     * 16 reset it once it reaches 8, and the player's state 7 zeroes it.
     */
    public byte hitStreak;
    /**
     * checkHits moves this mark to the last boss hit: it clears bossFocus on every actor in
     * Game.bosses and sets it on the victim.
     */
    public boolean bossFocus;
    public boolean skipAnimTick;
    /**
     * While true, updateActor walks the actor toward targetX and targetY at moveSpeed, playing
     * moveAction. Script command 40 sets these fields, and arrival clears scriptedMove.
     */
    public boolean scriptedMove;
    /**
     * Id in Game.actorsById of the actor whose script resumes when this actor finishes a scripted
     * move or, for kind 68, when its animation ends. -1 means none.
     */
    private short notifyActorId = -1;
    private byte moveAction;
    public byte moveSpeed;
    private short targetX;
    private short targetY;
    /**
     * initPlayer replaces player each time a player actor is set up. Enemy, effect and damage code
     * reads player without a null check, so it needs to be set before those run. Script command 75
     * sets focusedActor to the speaking actor.
     */
    public static Actor player;
    public static Actor focusedActor;
    /**
     * Victims already struck in the current state. checkHits skips a victim listed here, so one
     * swing hits each target once. startQueued clears the list on each state change, and attack
     * states clear it at chosen ticks to allow repeat hits. Piercing attackers never add to it.
     */
    public Timers hitList = new Timers();
    /**
     * Owner of spawned actors, also set by scripts and dropLoot. Hits from an actor whose parent
     * is the player count toward the player's combo, and the player ignores hits from its own
     * children. Buff and top-follow effects track their parent and expire with it.
     */
    public Actor parent;
    public Actor attacker;
    /**
     * A stunned actor ignores input and AI and loses no hp in applyDamage. If it dies in state 7
     * it gives no loot or experience. Script commands 32 and 33 set and clear it.
     */
    public boolean stunned = false;
    /**
     * Bit flags combined in direction. XOR with DIR_LEFT | DIR_RIGHT flips the horizontal part,
     * and XOR with 0xf flips both axes.
     */
    public static byte DIR_UP = 1;
    public static byte DIR_DOWN = 2;
    public static byte DIR_LEFT = 4;
    public static byte DIR_RIGHT = 8;
    public int kind;
    /**
     * Bit set tested with hasFlag. Going by its uses, bit 1 means facing left, 4 dead, and 8
     * frozen (updateActor stops after animating). Bits 16 and 64 both keep paint from drawing the
     * actor, 64 also stops updates, and 0x100 marks a boss. The starting value 68 is 64 | 4, so a
     * new actor stays inactive until onSpawn or revive clears those bits; remove sets the same two
     * bits.
     */
    public int stateFlags = 68;
    /**
     * While this is above zero, checkHits registers no hits on this actor. The player gets 10
     * ticks after recovering in state 7, and updatePlayer counts them down.
     */
    public byte invincibleTicks;
    /**
     * Home position for enemy AI: the alert check, the walk home and isAtHome all measure from it.
     * Player attack states 17, 20 and 21 overwrite it with the start point of the move, so enemies
     * in states 15 and 16 can be dragged there. Script command 40 sets it to the move target.
     */
    public short spawnX;
    public short spawnY;
    public short spawnBaseY;
    /**
     * Index into Game.actorsById, also matched against Game.scriptIds. Ids below
     * Game.persistentCount keep their data through reset.
     */
    public short id;
    public int direction;
    /**
     * Read from the stream, where the value 10 leaves the default of 1 in place.
     */
    public byte speedModifier = 1;
    /**
     * Countdown for wander walks in aiPhase 6, set by aiWander. During a scripted move, the value
     * 0 means the move action has not been started yet.
     */
    public short aiTimer;
    /**
     * Ticks spent in the current state. startQueued zeroes it and updateActor raises it after the
     * kind handler. A state entered at the start of updateActor therefore sees 0 in its first
     * handler call.
     */
    public short stateTicks;
    /**
     * Player combo step from 9 to 12, the state the attack key enters next. Every reset puts it
     * back to 9, and COMBO_SPEEDS is indexed by comboState - 9.
     */
    public byte comboState;
    /**
     * Values read after the trigger box. onStageStart passes params[0] to initStats as the level.
     */
    private short[] params;
    /**
     * attackBox and bodyBox are scratch arrays refilled by computeAttackBox and computeBodyBox;
     * solidBox and triggerBox are refilled by worldSolidBox and worldTriggerBox. A returned array
     * is valid only until the next call on the same actor. The offset arrays are relative to x and
     * baseY.
     */
    private short[] attackBox = new short[4];
    private short[] bodyBox = new short[4];
    public short[] solidOffset = new short[4];
    public short[] solidBox = new short[4];
    public short[] triggerOffset = new short[4];
    public short[] triggerBox = new short[4];
    /**
     * velX and velY move x and baseY in applyPhysics. jumpVel moves only y and grows by gravity
     * each tick, which gives a jump arc. pushX is added into velX while horizontal movement is
     * allowed, so it acts as an acceleration. pushY only enters the next-position test.
     */
    public short velX;
    public short velY;
    public short jumpVel;
    public short pushX;
    public short gravity;
    public short pushY;
    // rows of 5 bytes per state: action, hit effect, reach y, reach x, loop / sound
    public byte[] actionTable;
    /**
     * Current state, a row index into actionTable; prevState keeps the state before it.
     */
    public byte state;
    public byte prevState;
    // horizontal speed per frame for each combo step
    public static final byte[][] COMBO_SPEEDS = {{0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {8, 6, 3, 2, 1, 0},
            {0, 0, 0, 0, 0, 0}, {-1, 0, 0, 0, 0, 0}, {10, 8, 6, 0, 0, 0}};
    /**
     * Player power-up countdown. State 19 sets it to 200 and updatePlayer counts it down. While it
     * is positive, combo states clear hitList once more, and kinds 62 and 67 remove themselves
     * once their parent's value reaches zero.
     */
    public short powerTicks = 0;
    /**
     * Ticks since the last mana refill. On the 101st updatePlayer call it passes 100: mp is raised
     * by maxMp and capped, so it is fully restored, and the count restarts.
     */
    public int regenTicks = 0;
    /**
     * Drop tables of 8 shorts. rollDrop returns entry 0 to 4 for the rolled tier, used as an index
     * into Game.items. dropLoot passes entries 4 and 5 to Game.itemsInRange, and entries 6 and 7
     * bound the random money amount for items whose icon is 9.
     */
    public static final short[] DROP_TABLE_A = {29, 29, 29, 29, 1, 40, 10, 100};
    public static final short[] DROP_TABLE_B = {29, 29, 29, 29, 1, 40, 10, 100};
    public static final short[] DROP_TABLE_C = {29, 29, 29, 29, 1, 40, 10, 100};
    public static final short[] DROP_TABLE_D = {29, 29, 29, 29, 1, 40, 10, 100};
    public static final short[] DROP_TABLE_E = {29, 29, 29, 29, 1, 40, 10, 100};
    public static final short[] DROP_TABLE_F = {29, 29, 29, 29, 1, 40, 10, 100};
    public static final short[] DROP_TABLE_G = {29, 29, 29, 29, 1, 40, 10, 100};
    public static final short[] DROP_TABLE_H = {29, 29, 29, 29, 1, 40, 10, 100};
    public static final short[] DROP_TABLE_I = {29, 29, 29, 29, 1, 40, 10, 100};
    /**
     * Action tables in rows of 5 bytes per state, with the columns described on actionTable. A -1
     * in column 0 marks a state the actor lacks, and startQueued refuses to enter it.
     */
    public static byte[] shotActions;
    public static final byte[] ENEMY_ACTIONS;
    public static final byte[] ELITE_ACTIONS;
    public static final byte[] ELITE_ACTIONS_ALT;
    public static byte[] playerActions;
    /**
     * State waiting for startQueued, or -1 when nothing is queued. The initialiser reads state
     * while it is still 0, so a new actor starts with state 0 queued.
     */
    public byte pendingState = state;
    /**
     * Handed to playAction as its restart argument when the queued state starts. With false, a
     * running animation keeps going if the new state uses the same action.
     */
    public boolean pendingLoop;
    /**
     * aiAttack is the attack state chosen by aiChooseAttack, -1 until the first choice. aiPhase is
     * the enemy AI step: 0 idle, 1 alerted, 2 deciding, 3 attacking, 5 walking home and 6
     * wandering, with 4 handled like 3.
     */
    public byte aiAttack = -1;
    public byte aiPhase;
    /**
     * maxHp and maxMp start at 1, which keeps the percentage divisions in gainExp and script
     * command 70 from dividing by zero before initStats runs.
     */
    public int level = 1;
    public int hp = 0;
    public int maxHp = 1;
    public int mp = 0;
    public int maxMp = 1;
    public int attackPower = 0;
    /**
     * Script cursor: scriptIndex selects the row of Game.scripts and scriptStep the command within
     * it. scriptRunning means a script is active, and scriptWaiting blocks runCommand until
     * resumeScript or nextCommand clears it. scriptStack holds {index, step} return frames pushed
     * by command 10, and scriptDelay counts ticks for command 0.
     */
    public int scriptIndex = -1;
    public int scriptStep = -1;
    public boolean scriptRunning = false;
    public boolean scriptWaiting;
    public Stack scriptStack = new Stack();
    public short scriptDelay;
    /**
     * Remembers that the player is inside the trigger box, so a trigger script starts once per
     * entry rather than on every tick the player stands inside.
     */
    public boolean triggerInside;
    /**
     * A piercing attacker does not add victims to hitList, so it can strike the same victim on
     * every tick the boxes overlap.
     */
    public boolean piercing = false;
    /**
     * Lets checkHits accept this actor's hits even when the victim is more than 12 px away in
     * depth and the state's reach flag is off.
     */
    public boolean attacking = false;
    public short[] dropTable;
    /**
     * Tier weights out of 100, expanded once by rollDrop into dropRolls. Indexes 0 to 59 hold tier
     * 0, 60 to 69 tier 1, 70 to 73 tier 2, 74 to 77 tier 3 and 78 tier 4. The remaining 21 entries
     * hold -1, meaning no drop.
     */
    public static final byte[] DROP_WEIGHTS;
    /**
     * Lookup of 100 tiers, built on first use and shared by all actors.
     */
    public static byte[] dropRolls;
    /**
     * Array shared by reference between an actor and the actor its spawnLinked call creates.
     */
    public int[] linkedData = null;

    static {
        shotActions = new byte[]{0, 2, -1, 15, 68, 0, -1, -1, -1, 1, 0, -1, -1, -1, 1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0,
                -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1,
                -1, -1, 0, 2, -1, 15, 68, 0, 3, -1, 15, 68, 0, 3, -1, 15, 68, 0, 3, -1, 15, 68, 0, -1, -1, -1, -1, -1,
                -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0, -1, -1, -1, -1};
        ENEMY_ACTIONS = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 8, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9,
                -1, -1, -1, -1, 10, -1, -1, -1, -1, 11, -1, -1, -1, -1, 12, -1, -1, -1, -1, 3, 0, -1, 6, -1, 4, 0, -1,
                6, -1, 3, 0, -1, 6, -1, 4, 0, -1, 6, -1, 4, 0, -1, 6, -1, 4, 2, -1, 6, -1, 5, -1, -1, -1, -1, 6, -1, -1,
                -1, -1, 7, -1, -1, -1, -1, 8, -1, -1, -1, -1, 8, -1, -1, -1, -1, 13, -1, 1, 15, -1, 14, 3, 1, 15, -1, 15, 2, 1, 15, -1};
        ELITE_ACTIONS = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 5, -1, -1, -1, -1, 6, -1, -1, -1, -1, 4, 1, -1, 12, 68, 4, 0,
                -1, 12, 68, 3, 0, -1, 12, -1, 3, 1, -1, 18, -1, 4, 1, -1, 12, -1, 4, 0, -1, 12, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        ELITE_ACTIONS_ALT = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 5, -1, -1, -1, -1, 6, -1, -1, -1, -1, 4, 1, -1, 12, 68, 4, 0,
                -1, 12, 68, 3, 2, -1, 12, -1, 3, 2, -1, 18, -1, 4, 1, -1, 12, -1, 4, 0, -1, 12, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        playerActions = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 10, -1, -1, -1, -1, 11, -1, -1, -1, -1,
                10, -1, -1, -1, -1, 13, -1, -1, -1, -1, 12, -1, -1, -1, -1, 14, -1, -1, -1, -1, 3, 0, -1, -1, -1, 4, 1,
                -1, -1, -1, 5, 3, -1, -1, -1, 6, 1, -1, -1, -1, 3, 2, -1, -1, -1, 4, 2, -1, -1, -1, 8, -1, -1, -1, -1,
                9, -1, -1, -1, -1, 15, 3, -1, -1, -1, 16, 2, -1, -1, -1, 17, 2, -1, -1, -1, 18, 0, -1, -1, -1, 19, 1,
                -1, -1, -1, 16, 2, -1, -1, -1};
        DROP_WEIGHTS = new byte[]{60, 10, 4, 4, 1};
    }

    /**
     * Loads the template and copies its image ids. Game.imageRefs counts rise only when imageIds
     * was null before, so reloading an actor that already holds images does not count them twice.
     * reset nulls imageIds, so a reset actor counts its images again on the next load.
     */
    public final void loadFromTemplate(int templateId) {
        Game.loadTemplate(templateId);
        ActorTemplate loaded = Game.templates[templateId];
        boolean fresh = imageIds == null;
        imageIds = new short[loaded.imageIds.length];
        for (int i = 0; i < loaded.imageIds.length; i++) {
            if (fresh) {
                Game.imageRefs[loaded.imageIds[i]]++;
            }
            imageIds[i] = (short) loaded.imageIds[i];
        }
    }

    /**
     * Reads one actor record in this order: a skipped short, the kind, the start action, the state
     * flags, a speed byte and a count byte, then x, y, four trigger-box shorts and the parameters.
     * Kind 26 is swapped for Game.playerKind, so that slot takes the chosen player kind. Actors
     * with the boss flag (0x100) are added to Game.bosses.
     */
    public final void readFromStream(DataInputStream stream, short index) throws Exception {
        id = index;
        stream.readShort();
        kind = stream.readUnsignedByte();
        if (kind == 26 && Game.playerKind != kind) {
            kind = Game.playerKind;
        }
        template = Game.loadTemplate(kind);
        loadFromTemplate(kind);
        int action = stream.readUnsignedByte();
        stateFlags = stream.readInt();
        if ((stateFlags & 0x100) != 0) {
            Game.bosses.add(this);
        }
        byte speed = stream.readByte();
        if (speed != 10) {
            speedModifier = speed;
        }
        // The count byte is halved, so 8 gives 4 parameter shorts.
        int paramCount = stream.readByte() >> 1;
        x = stream.readShort();
        spawnX = (short) x;
        baseY = stream.readShort();
        spawnY = (short) baseY;
        y = baseY;
        spawnBaseY = (short) y;
        // The trigger box is kept in the shared Game.triggerBoxes at slot index * 4, then copied
        // into this actor's triggerOffset below.
        Game.triggerBoxes[index * 4] = stream.readShort();
        Game.triggerBoxes[index * 4 + 1] = stream.readShort();
        Game.triggerBoxes[index * 4 + 2] = stream.readShort();
        Game.triggerBoxes[index * 4 + 3] = stream.readShort();
        params = new short[paramCount];
        for (int i = 0; i < paramCount; i++) {
            params[i] = stream.readShort();
        }
        System.arraycopy(Game.triggerBoxes, index << 2, triggerOffset, 0, 4);
        setAnimation(action, true, true);
        // Template flag 2 marks a solid actor. Its solid box becomes the offsets 0,0 to 1,1, which
        // worldSolidBox scales by 4 outside isometric maps.
        if ((template.flags & 2) != 0) {
            solidOffset[0] = 0;
            solidOffset[1] = 0;
            solidOffset[2] = 1;
            solidOffset[3] = 1;
        }
        // state is forced to 0 after setAnimation. Stats start at level 1 until onStageStart
        // applies params[0].
        state = 0;
        initStats(1);
    }

    /**
     * Builds an actor without a stream record, as script command 24 does for a portrait with index
     * -1. Parameters and trigger offsets are all -1, so a later onStageStart would pass -1 as the
     * level.
     */
    public final Actor initWith(int index, int kind, int action) {
        id = (short) index;
        this.kind = kind;
        template = Game.loadTemplate(kind);
        loadFromTemplate(kind);
        params = new short[]{-1, -1, -1, -1};
        triggerOffset = new short[]{-1, -1, -1, -1};
        setAnimation(action, true, true);
        if ((template.flags & 2) != 0) {
            solidOffset[0] = 0;
            solidOffset[1] = 0;
            solidOffset[2] = 1;
            solidOffset[3] = 1;
        }
        prevState = 0;
        state = 0;
        initStats(1);
        return this;
    }

    /**
     * Persistent actors (ids 0 to Game.persistentCount - 1) keep all their data and only get flags
     * 20, meaning dead and not drawn. Any other actor is cleared to an empty slot with flags 84
     * (64 | 16 | 4): dead, not drawn and not updated.
     */
    public final void reset() {
        if (id < Game.persistentCount && id >= 0) {
            stateFlags = 20;
            return;
        }
        actionTable = null;
        prevState = 0;
        state = 0;
        attacker = null;
        landedHit = false;
        wasHit = false;
        // The four box arrays all have length 4, so one loop clears them together.
        for (int i = 0; i < triggerOffset.length; i++) {
            triggerOffset[i] = 0;
            triggerBox[i] = 0;
            solidOffset[i] = 0;
            solidBox[i] = 0;
        }
        id = 0;
        aiTimer = 0;
        stateTicks = 0;
        kind = 0;
        pushX = 0;
        gravity = 0;
        pushY = 0;
        direction = 0;
        stateFlags = 84;
        parent = null;
        speedModifier = 1;
        spawnX = 0;
        spawnY = 0;
        spawnBaseY = 0;
        params = null;
        comboState = 0;
        animEnded = false;
        clearAnimation();
        template = null;
        imageIds = null;
        animLoop = true;
        untouchable = false;
        x = 0;
        baseY = 0;
        y = 0;
        velX = 0;
        velY = 0;
        jumpVel = 0;
    }

    /**
     * True when any bit of mask is set, so hasFlag(80) asks whether 16 or 64 is set.
     */
    public final boolean hasFlag(int mask) {
        if ((stateFlags & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Changing bit 0x10 or 0x40 also calls Game.refreshView; paint tests those same two bits
     * through mask 80.
     */
    public final void setFlag(int flag, boolean enabled) {
        if (enabled) {
            stateFlags |= flag;
        } else {
            stateFlags &= ~flag;
        }
        if ((flag & 0x10) != 0 || (flag & 0x40) != 0) {
            Game.refreshView();
        }
    }

    /**
     * Reads one column of a state row. For example, row 15, column 0 is the action of state 15.
     */
    private int actionValue(int row, int column) {
        return actionTable[row * 5 + column];
    }

    /**
     * Direction from this actor toward other: left when other.x is not greater than x, up when
     * other.baseY is not greater than baseY. Ties give DIR_LEFT | DIR_UP, and XOR with 0xf turns
     * the result into the direction away from other.
     */
    private byte getRelativeFacing(Actor other) {
        byte result = 0;
        if (x >= other.x) {
            result = DIR_LEFT;
        } else if (x < other.x) {
            result = DIR_RIGHT;
        }
        if (baseY >= other.baseY) {
            result |= DIR_UP;
        } else if (baseY < other.baseY) {
            result |= DIR_DOWN;
        }
        return result;
    }

    /**
     * Sets up a player actor in one of two ways. A fresh start makes this actor the player, clears
     * items and quests, grants the starting items and fills hp and mp. A map change, area entry or
     * save load instead takes the pending spawn point and copies level, hp and mp from the save
     * data or from the previous player object. That object must therefore still be referenced by
     * player, which is replaced only afterwards.
     */
    private void initPlayer() {
        actionTable = playerActions;
        comboState = 9;
        setState((byte) 0);
        solidOffset[0] = -1;
        solidOffset[1] = -1;
        solidOffset[2] = 1;
        solidOffset[3] = 1;
        // The hit combo restarts whenever a player is set up.
        Game.hitCombo = 0;
        if (!Game.changingMap && !Game.enteringArea && !Game.loadingSave) {
            player = this;
            Game.clearItems();
            Game.clearQuests();
            Game.resetStats();
            Game.grantItem(4, 1, true);
            Game.grantItem(13, 1, true);
            Game.grantItem(7, 1, true);
            Game.grantItem(19, 1, true);
            Game.grantItem(22, 1, true);
            Game.grantItem(27, 10, false);
            level = 1;
            Game.updatePlayerStats();
            refillHp();
            refillMp();
        } else {
            if (Game.pendingX != -1) {
                x = Game.pendingX;
                baseY = Game.pendingY;
                y = baseY;
            }
            if (Game.loadingSave) {
                level = Game.savedLevel;
                hp = Game.savedHp;
                mp = Game.savedMp;
                maxMp = Game.savedMaxMp;
                maxHp = Game.savedMaxHp;
            } else {
                level = player.level;
                hp = player.hp;
                mp = player.mp;
                maxMp = player.maxMp;
                maxHp = player.maxHp;
            }
            // Facing comes from the flag passed to changeMap.
            setFlag(1, Game.transitionFlag);
            if (Game.changingMap) {
                Game.maxHitCombo = 0;
            }
            player = this;
        }
        // The transition flags and pending position are used up here, so they apply to one player
        // setup only.
        Game.enteringArea = false;
        Game.changingMap = false;
        Game.pendingX = -1;
        Game.pendingY = -1;
    }

    /**
     * Turns held and released direction keys into direction bits, velocities and the walk
     * animation, then handles the attack key. Because && binds tighter than ||, a dead player
     * (flag 4) returns even when force is true, while an open dialog blocks input only when force
     * is false.
     */
    public final void updateInput(boolean force) {
        if (!force && Game.screen().currentDialog() != null || hasFlag(4)) {
            return;
        }
        if (stunned) {
            return;
        }
        // Holding left or right sets the facing flag and applies the walk action's motion.
        // setAnimation with restart false keeps the walk animation running instead of restarting
        // it on every tick.
        if (Game.isKeyHeld(1)) {
            direction &= ~DIR_RIGHT;
            direction |= DIR_LEFT;
            setFlag(1, true);
            applyMotion(1);
            setAnimation(1, false, true);
        } else if (Game.isKeyHeld(2)) {
            direction &= ~DIR_LEFT;
            direction |= DIR_RIGHT;
            setFlag(1, false);
            applyMotion(1);
            setAnimation(1, false, true);
        }
        if (Game.isKeyHeld(4)) {
            direction &= ~DIR_DOWN;
            direction |= DIR_UP;
            applyMotion(2);
            setAnimation(1, false, true);
        } else if (Game.isKeyHeld(8)) {
            direction &= ~DIR_UP;
            direction |= DIR_DOWN;
            applyMotion(2);
            setAnimation(1, false, true);
        }
        // Releasing a key stops that axis. The player drops back to idle with direction cleared
        // only when the other axis is also still.
        if (Game.isKeyReleased(4)) {
            direction &= ~DIR_UP;
            velY = 0;
            if (velX == 0) {
                direction = 0;
                queueState((byte) 0, true);
            }
        }
        if (Game.isKeyReleased(8)) {
            direction &= ~DIR_DOWN;
            velY = 0;
            if (velX == 0) {
                direction = 0;
                queueState((byte) 0, true);
            }
        }
        if (Game.isKeyReleased(1)) {
            direction &= ~DIR_LEFT;
            velX = 0;
            if (velY == 0) {
                direction = 0;
                queueState((byte) 0, true);
            }
        }
        if (Game.isKeyReleased(2)) {
            direction &= ~DIR_RIGHT;
            velX = 0;
            if (velY == 0) {
                direction = 0;
                queueState((byte) 0, true);
            }
        }
        // Holding the attack key enters the next combo state unless input is locked. Skills and
        // items are checked only while the attack key is not held.
        if (Game.isKeyHeld(16)) {
            if (!Game.inputLocked) {
                setState(comboState);
                return;
            }
        } else {
            handleAttack();
        }
    }

    /**
     * Checks the skill and item keys in a fixed order and acts on the first one pressed, so one
     * call does at most one thing. Keys 128 to 2048 pass their own bit to Game.castSkill, 4096
     * uses item 27, and 8192 uses the item in hotkey slot 1 when that slot is positive.
     */
    private void handleAttack() {
        if (stunned) {
            return;
        }
        if (!Game.inputLocked) {
            if (Game.isKeyPressed(128)) {
                Game.castSkill(128);
                return;
            }
            if (Game.isKeyPressed(256)) {
                Game.castSkill(256);
                return;
            }
            if (Game.isKeyPressed(512)) {
                Game.castSkill(512);
                return;
            }
            if (Game.isKeyPressed(1024)) {
                Game.castSkill(1024);
                return;
            }
            if (Game.isKeyPressed(2048)) {
                Game.castSkill(2048);
                return;
            }
            if (Game.isKeyPressed(4096)) {
                Game.clearKeys();
                Game.useItem(Game.items[27]);
                return;
            }
            if (Game.isKeyPressed(8192)) {
                Game.clearKeys();
                if (Game.hotkeys[1] > 0) {
                    Game.useItem(Game.items[Game.hotkeys[1]]);
                }
            }
        }
    }

    /**
     * State 11 counts as connected even with an empty hitList, so it keeps the combo alive on its
     * own.
     */
    private boolean hasHitTargets() {
        if (state == 11) {
            return true;
        }
        if (hitList.count > 0) {
            return true;
        }
        return false;
    }

    /**
     * Player logic for one tick: consumables, mana refill, depth clamp, hit detection, combo
     * timing, hit reaction and levelling, then the state machine and applyPhysics.
     */
    private void updatePlayer() {
        if (powerTicks > 0) {
            powerTicks--;
        }
        // Below one third of max hp, item 27 is used automatically; with maxHp 300 that is any hp
        // under 100.
        if (player.hp < player.maxHp / 3) {
            Game.useItem(Game.items[27]);
        }
        if (++regenTicks > 100) {
            player.mp += player.maxMp;
            if (player.mp > player.maxMp) {
                player.mp = player.maxMp;
            }
            regenTicks = 0;
        }
        // baseY is clamped so the player cannot go below depth 310.
        if (player.baseY > 310) {
            player.baseY = 310;
            player.y = player.baseY;
        }
        // During a power-up the player skips checkHits, so no hit is registered on it.
        if (!Game.powerUpActive) {
            checkHits();
        }
        // A connected hit restarts the combo window. After more than 20 ticks without one, the
        // combo falls back to its first step.
        if (hasHitTargets()) {
            Game.comboTimer = 0;
            Game.comboActive = true;
        }
        if (Game.comboActive) {
            Game.comboTimer++;
            if (Game.comboTimer > 20) {
                Game.comboActive = false;
                comboState = 9;
            }
        }
        Game.followPlayer();
        // Hits from the player's own children are ignored but still cleared. Otherwise column 1 of
        // the attacker's state row picks the reaction on the ground: 3 gives state 5, 2 gives 3, 1
        // gives 16 and anything else 15. An airborne player (state 3, 4 or 5) goes to 3. Attackers
        // without a table give 16 for kind 60 and 3 otherwise.
        if (wasHit) {
            if (attacker.parent != this) {
                comboState = 9;
                if (attacker.actionTable != null) {
                    byte effect = attacker.actionTable[attacker.state * 5 + 1];
                    direction = attacker.hasFlag(1) ? DIR_RIGHT : DIR_LEFT;
                    setFlag(1, !attacker.hasFlag(1));
                    boolean airborne = state == 5 || state == 3 || state == 4;
                    if (!airborne) {
                        if (effect == 3) {
                            setState((byte) 5);
                            velX = 0;
                        } else if (effect != 2) {
                            if (effect == 1) {
                                setState((byte) 16);
                            } else {
                                setState((byte) 15);
                            }
                        } else {
                            setState((byte) 3);
                        }
                    } else {
                        setState((byte) 3);
                    }
                } else if (attacker.kind == 60) {
                    setState((byte) 16);
                } else {
                    setState((byte) 3);
                }
                // Damage follows the queued reaction. A player killed by it is forced into state
                // 3, so the fall leads to state 7 and then 8.
                applyDamage(attacker, this);
                Game.hitCombo = 0;
                stateTicks = 0;
                aiTimer = 0;
                checkDeath();
                if (hasFlag(4)) {
                    setState((byte) 3);
                }
            }
            wasHit = false;
            attacker = null;
            // startQueued applies the reaction now instead of at the next updateActor.
            startQueued();
        }
        // Runs every tick and levels up whenever Game.exp has reached Game.expToNext.
        tryLevelUp();
        if (invincibleTicks > 0) {
            invincibleTicks--;
        }
        switch (state) {
            case 0:
                updateInput(true);
                break;
            case 1:
            case 2:
                updateInput(true);
                break;
            // States 3, 4 and 5 wait for landing: 3 and 5 go to 4, and 4 goes to 7.
            case 3:
                if (y >= baseY && jumpVel > 0) {
                    y = baseY;
                    setState((byte) 4);
                }
                break;
            case 4:
                if (y >= baseY && jumpVel >= 0) {
                    y = baseY;
                    setState((byte) 7);
                }
                break;
            case 5:
                if (y >= baseY && jumpVel >= 0) {
                    y = baseY;
                    setState((byte) 4);
                }
                break;
            case 6:
                if (animEnded) {
                    setState((byte) 0);
                }
                break;
            // State 7 ends in state 8 for a dead player, whose animation end sets Game.gameOver.
            // Otherwise it ends in state 6 with 10 ticks of invincibility.
            case 7:
                hitStreak = 0;
                if (animEnded) {
                    if (hasFlag(4)) {
                        setState((byte) 8);
                        break;
                    }
                    invincibleTicks = 10;
                    setState((byte) 6);
                }
                break;
            case 8:
                if (animEnded) {
                    Game.gameOver = true;
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                // Combo states set hit stop on their first tick: 2 ticks for states 11 and 12 and
                // 1 for the rest. State 12 hits a second time at tick 7 with a longer stop of 4.
                if (stateTicks == 0) {
                    if (state == 12) {
                        hitStopLength = 2;
                    } else if (state == 11) {
                        hitStopLength = 2;
                    } else {
                        hitStopLength = 1;
                    }
                }
                if (state == 12) {
                    if (stateTicks == 7) {
                        hitList.clear();
                        hitStopLength = 4;
                    }
                    if (stateTicks == 10) {
                        Game.playSound(8, 0);
                    }
                }
                // During a power-up each combo state clears hitList once more in mid-swing, giving
                // an extra hit per target.
                if (powerTicks > 0) {
                    if (state == 9) {
                        if (stateTicks == 4) {
                            hitList.clear();
                        }
                    } else if (state == 10) {
                        if (stateTicks == 3) {
                            hitList.clear();
                        }
                    } else if (state == 11) {
                        if (stateTicks == 4) {
                            hitList.clear();
                        }
                    } else if (state == 12) {
                        if (stateTicks == 5) {
                            hitList.clear();
                        }
                        if (stateTicks == 9) {
                            hitList.clear();
                        }
                    }
                }
                // Forward speed follows COMBO_SPEEDS by combo step and current frame, mirrored
                // when facing left. For comboState 11 the row is 8, 6, 3, 2, 1, 0, so frame 0
                // moves 8 px and frame 5 stops. Frames beyond the row keep the last velX.
                if (getFrame() < COMBO_SPEEDS[comboState - 9].length) {
                    velX = COMBO_SPEEDS[comboState - 9][getFrame()];
                    if (hasFlag(1)) {
                        velX = (short) -velX;
                    }
                }
                // When a connected swing ends, the combo advances 9, 10, 11, 12 and wraps to 9.
                // While the animation runs and its action is above 1, handleAttack may queue a
                // skill, and any change it makes to pendingState earns 2 attack points.
                if (hasHitTargets()) {
                    if (animEnded) {
                        if (comboState + 1 > 12) {
                            comboState = 9;
                        } else {
                            comboState++;
                        }
                        setState((byte) 0);
                        updateInput(true);
                        break;
                    }
                    if (getAction() > 1) {
                        handleAttack();
                        if (pendingState != state) {
                            Game.attackPoints += 2;
                        }
                    }
                    break;
                }
                // A swing that hits nothing resets the combo to its first step when it ends.
                if (animEnded) {
                    comboState = 9;
                    setState((byte) 0);
                    updateInput(true);
                }
                handleAttack();
                break;
            case 15:
            case 16:
                if (animEnded) {
                    setState((byte) 0);
                }
                break;
            // State 17 records its start point for the enemies it drags. Its hit effect is 1 at
            // first and 3 from tick 10, and after tick 10 it clears hitList on every even tick for
            // repeated hits. It writes column 1 of the playerActions table that actionTable refers
            // to, and victims read that column when reacting.
            case 17:
                if (stateTicks == 0) {
                    spawnX = (short) x;
                    spawnY = (short) y;
                    spawnBaseY = (short) baseY;
                    attacking = true;
                    hitStopLength = 3;
                    actionTable[state * 5 + 1] = 1;
                }
                if (stateTicks == 10) {
                    hitList.clear();
                    Game.playSound(10, 2);
                    actionTable[state * 5 + 1] = 3;
                    hitStopLength = 3;
                }
                if (stateTicks > 10 && stateTicks % 2 == 0) {
                    hitList.clear();
                }
                Game.attackPoints++;
                if (animEnded) {
                    attacking = false;
                    comboState = 9;
                    setState((byte) 0);
                }
                break;
            // State 18 clears hitList on every tick, so each overlapping target is hit every tick.
            // Its effect column switches from 1 to 2 at tick 10.
            case 18:
                if (stateTicks == 0) {
                    attacking = true;
                    hitStopLength = 1;
                    actionTable[state * 5 + 1] = 1;
                }
                hitList.clear();
                if (stateTicks == 10) {
                    Game.playSound(8, 2);
                    actionTable[state * 5 + 1] = 2;
                    hitStopLength = 2;
                }
                Game.attackPoints++;
                if (animEnded) {
                    attacking = false;
                    comboState = 9;
                    setState((byte) 0);
                }
                break;
            // State 19 holds powerTicks at 200 and the power-up active for its whole length, and
            // the countdown only starts after it ends. At tick 8 it spawns the kind 67 buff, which
            // follows the player.
            case 19:
                Game.powerUpActive = true;
                powerTicks = 200;
                if (stateTicks == 8) {
                    Actor buff = Game.spawnActor(67, 0, true, this);
                    buff.x = x;
                    buff.baseY = baseY;
                    buff.y = buff.baseY;
                    buff.initStats(level);
                    Game.attackPoints++;
                }
                if (animEnded) {
                    comboState = 9;
                    setState((byte) 0);
                }
                break;
            // State 20 is a timed series of hits. At ticks 5, 10, 12 and 14 to 19 the hitList is
            // cleared with shortening stops, and ticks 20 and 23 are the final hits, with effects
            // 3 and 2.
            case 20:
                if (stateTicks == 0) {
                    Game.playSound(40, 2);
                    spawnX = (short) x;
                    spawnY = (short) y;
                    spawnBaseY = (short) baseY;
                    attacking = true;
                    hitStopLength = 5;
                    actionTable[state * 5 + 1] = 0;
                }
                if (stateTicks == 5) {
                    hitStopLength = 5;
                    hitList.clear();
                } else if (stateTicks == 10) {
                    hitStopLength = 5;
                    hitList.clear();
                } else if (stateTicks == 12) {
                    hitStopLength = 4;
                    hitList.clear();
                } else if (stateTicks == 14) {
                    hitStopLength = 3;
                    hitList.clear();
                } else if (stateTicks == 15) {
                    hitStopLength = 3;
                    hitList.clear();
                } else if (stateTicks == 16) {
                    hitStopLength = 2;
                    hitList.clear();
                } else if (stateTicks == 17) {
                    hitStopLength = 2;
                    hitList.clear();
                } else if (stateTicks == 18) {
                    hitStopLength = 2;
                    hitList.clear();
                } else if (stateTicks == 19) {
                    hitStopLength = 3;
                    hitList.clear();
                } else if (stateTicks == 20) {
                    Game.playSound(8, 0);
                    hitStopLength = 6;
                    actionTable[state * 5 + 1] = 3;
                    hitList.clear();
                } else if (stateTicks == 23) {
                    Game.playSound(8, 0);
                    hitStopLength = 5;
                    actionTable[state * 5 + 1] = 2;
                    hitList.clear();
                }
                if (stateTicks == 3) {
                    Game.attackPoints++;
                }
                if (animEnded) {
                    attacking = false;
                    comboState = 9;
                    setState((byte) 0);
                }
                break;
            case 21:
                if (stateTicks == 0) {
                    spawnX = (short) x;
                    spawnY = (short) y;
                    spawnBaseY = (short) baseY;
                    attacking = true;
                    hitStopLength = 3;
                    actionTable[state * 5 + 1] = 1;
                }
                if (stateTicks == 15) {
                    hitList.clear();
                    Game.playSound(10, 2);
                    actionTable[state * 5 + 1] = 3;
                    hitStopLength = 4;
                }
                if (stateTicks > 15 && stateTicks % 2 == 0) {
                    hitList.clear();
                }
                if (animEnded) {
                    attacking = false;
                    comboState = 9;
                    setState((byte) 0);
                }
                break;
            // State 22 is a dash. For ticks 0 to 6, velX equals the tick count; for ticks 7 to 11
            // it is 130 - 10 * tick, which gives 60, 50, 40, 30 and 20. From tick 12 the player
            // stands still and hits on every even tick.
            case 22:
                if (stateTicks < 7) {
                    if (hasFlag(1)) {
                        velX = (short) -stateTicks;
                    } else {
                        velX = stateTicks;
                    }
                } else if (stateTicks < 12) {
                    if (stateTicks == 8) {
                        Game.playSound(8, 0);
                    }
                    if (hasFlag(1)) {
                        velX = (short) -(130 - stateTicks * 10);
                    } else {
                        velX = (short) (130 - stateTicks * 10);
                    }
                } else {
                    if (stateTicks % 2 == 0) {
                        hitList.clear();
                    }
                    velX = 0;
                }
                if (stateTicks == 0) {
                    hitStopLength = 1;
                    attacking = true;
                    Game.attackPoints++;
                }
                if (animEnded) {
                    attacking = false;
                    comboState = 9;
                    setState((byte) 0);
                }
                break;
            default:
                if (animEnded) {
                    setState((byte) 0);
                }
                break;
        }
        // Physics runs after the state logic, so velocities set in this tick move the player in
        // the same call.
        applyPhysics();
    }

    /**
     * Shots clear hitList on every even tick, so they hit overlapping targets every other tick.
     * Column 4 packs a sound: when it is above 15, the high nibble is the tick and the low nibble
     * the sound id, so 0x35 plays sound 5 at tick 3. The shot removes itself when its animation
     * ends.
     */
    private void updateShot() {
        if (stateTicks % 2 == 0) {
            hitList.clear();
        }
        byte sound = actionTable[state * 5 + 4];
        if (sound > 15 && stateTicks == (sound >> 4 & 0xf)) {
            Game.playSound(sound & 0xf, Game.soundVolume);
        }
        if (animEnded) {
            remove();
        }
    }

    /**
     * Keeps the actor at the parent's x, one unit above the parent's base line, and removes it
     * once the parent's powerTicks reach zero. With a null parent it neither moves nor expires.
     */
    private void followParentTop() {
        if (parent != null) {
            x = parent.x;
            y = parent.baseY - 1;
            baseY = parent.baseY - 1;
        }
        if (parent != null && parent.powerTicks <= 0) {
            remove();
        }
    }

    /**
     * Keeps the buff 12 px below the parent's drawn height, on the parent's base line. When the
     * parent's powerTicks run out, it removes itself and ends Game.powerUpActive.
     */
    private void followParentBuff() {
        if (parent != null) {
            x = parent.x;
            y = parent.y + 12;
            baseY = parent.baseY;
        }
        if (parent != null && parent.powerTicks <= 0) {
            remove();
            Game.powerUpActive = false;
        }
    }

    /**
     * Enemy tick: hit detection, the reaction to a pending hit, then updateEnemyState. The
     * reaction mirrors updatePlayer, but damage comes first and the enemy's own table decides
     * which knockback states exist.
     */
    private void updateEnemy() {
        checkHits();
        if (landedHit && animEnded) {
            landedHit = false;
        }
        if (wasHit) {
            // An attacker without an action table counts as effect 1.
            byte effect = attacker.actionTable != null ? attacker.actionTable[attacker.state * 5 + 1] : 1;
            // true when this actor has no knockback actions
            boolean lacksKnockback = actionValue(15, 0) == -1 || actionValue(16, 0) == -1;
            direction = attacker.hasFlag(1) ? DIR_RIGHT : DIR_LEFT;
            // The victim turns to face the attacker, chosen by position rather than by the
            // attacker's facing.
            setFlag(1, attacker.x < x);
            applyDamage(attacker, this);
            checkDeath();
            boolean airborne = state == 5 || state == 3 || state == 4;
            // A dead enemy goes straight to state 7 when it has no state 3 action. Otherwise it is
            // knocked into the air again and its hitStreak grows.
            if (hasFlag(4)) {
                if (actionValue(3, 0) == -1) {
                    Game.playSound(8, 0);
                    setState((byte) 7);
                } else {
                    hitStreak++;
                    setState((byte) 3);
                }
            } else if (effect != 2 && attacker.kind != 60) {
                if (effect == 3) {
                    if (lacksKnockback) {
                        if (airborne) {
                            if (hitStreak > 0) {
                                hitStreak--;
                            }
                            setState((byte) 5);
                        } else if (actionValue(5, 0) != -1 && motionValues(actionValue(5, 0))[2] != 0) {
                            setState((byte) 5);
                        }
                    } else if (motionValues(actionValue(5, 0))[2] == 0) {
                        setState((byte) 16);
                    } else {
                        setState((byte) 5);
                    }
                } else if (effect == 0) {
                    if (lacksKnockback) {
                        if (airborne) {
                            setState((byte) 3);
                        }
                    } else if (airborne) {
                        setState((byte) 3);
                    } else {
                        setState((byte) 15);
                    }
                } else if (effect == 1) {
                    if (lacksKnockback) {
                        if (airborne) {
                            setState((byte) 3);
                        }
                    } else if (airborne) {
                        setState((byte) 3);
                    } else {
                        setState((byte) 16);
                    }
                } else if (effect == 4) {
                    if (lacksKnockback) {
                        if (airborne) {
                            setState((byte) 3);
                        }
                    } else {
                        setState((byte) 17);
                        if (velX < 0) {
                            pushX = -3;
                        } else {
                            pushX = 3;
                        }
                    }
                } else if (lacksKnockback) {
                    if (airborne) {
                        setState((byte) 3);
                    }
                } else if (airborne) {
                    setState((byte) 3);
                } else {
                    setState((byte) 15);
                }
            } else if (lacksKnockback) {
                if (airborne) {
                    setState((byte) 3);
                }
            } else if (airborne) {
                setState((byte) 3);
            } else if (motionValues(actionValue(3, 0))[2] == 0) {
                setState((byte) 16);
            } else {
                setState((byte) 3);
            }
            // Hit stop: the victim freezes for the attacker's hitStopLength, and the attacker
            // freezes for at least as long.
            if (attacker.hitStopLength > 0) {
                hitStopTicks = attacker.hitStopLength;
                if (attacker.hitStopTicks < attacker.hitStopLength) {
                    attacker.hitStopTicks = attacker.hitStopLength;
                }
            }
            wasHit = false;
            attacker = null;
            startQueued();
        }
        updateEnemyState();
    }

    /**
     * Marks the actor dead and queues the falling state 3.
     */
    public final void kill() {
        setFlag(4, true);
        setState((byte) 3);
    }

    /**
     * Returns the actor to idle, clears the dead, hidden and inactive bits (84 = 64 | 16 | 4) and
     * refills hp and mp.
     */
    public final void revive() {
        setState((byte) 0);
        setFlag(84, false);
        refillHp();
        refillMp();
    }

    /**
     * Hit sparks are kind 1 started with action 7. onSpawn runs initHitEffect, which may switch to
     * an action chosen by the player's state.
     */
    private static Actor spawnHitEffect(Actor owner, int x, int y, int baseY) {
        Actor effect = Game.spawnActor(1, 7, false, owner);
        effect.x = x;
        effect.y = y;
        effect.baseY = baseY;
        effect.onSpawn();
        return effect;
    }

    /**
     * The parent is the victim, whose attacker is still set because applyDamage runs before it is
     * cleared. Player states 9 to 12, 17, 18 and 21 pick effects 0 to 6, and anything
     * else picks 7.
     */
    private void initHitEffect() {
        // The spark faces opposite to its parent.
        direction |= parent.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
        setFlag(1, !parent.hasFlag(1));
        // With no attacker recorded, the spark keeps action 7 from spawnHitEffect.
        if (parent.attacker != null) {
            byte attackerState = parent.attacker.state;
            if (parent.attacker == player) {
                if (attackerState == 9) {
                    playAction(0, true);
                    return;
                }
                if (attackerState == 10) {
                    playAction(1, true);
                    return;
                }
                if (attackerState == 11) {
                    playAction(2, true);
                    return;
                }
                if (attackerState == 12) {
                    playAction(3, true);
                    return;
                }
                if (attackerState == 17) {
                    playAction(4, true);
                    return;
                }
                if (attackerState == 18) {
                    playAction(5, true);
                    return;
                }
                if (attackerState == 21) {
                    playAction(6, true);
                    return;
                }
                playAction(7, true);
                return;
            }
            playAction(7, true);
        }
    }

    /**
     * A finished spark sets bits 64 and 4, the same as remove.
     */
    private void updateHitEffect() {
        if (animEnded) {
            setFlag(68, true);
        }
    }

    /**
     * Spawns a damage number (kind 2); hp holds the amount and wasHit the critical flag. It is
     * placed on the victim, or 30 px ahead of the player if the victim has template flag 4 and its
     * body reaches beyond 80 px on either side. A hit effect is spawned at the same point.
     */
    private static Actor showDamage(Actor owner, int amount, boolean critical) {
        Actor number = Game.spawnActor(2, 0, false, owner);
        number.hp = amount;
        number.wasHit = critical;
        number.onSpawn();
        // Body box edges of the parent's current frame; their absolute values decide whether the
        // parent counts as wide.
        int offsetLeft = number.parent.bodyOffset(0, false);
        int offsetRight = number.parent.bodyOffset(2, false);
        if (offsetLeft < 0) {
            offsetLeft = -offsetLeft;
        }
        if (offsetRight < 0) {
            offsetRight = -offsetRight;
        }
        if (offsetLeft <= 80 && offsetRight <= 80 || (number.parent.template.flags & 4) == 0) {
            number.copyPosition(number.parent);
        } else {
            number.copyPosition(player);
            if (player.hasFlag(1)) {
                number.x -= 30;
            } else {
                number.x += 30;
            }
        }
        // The number faces like its parent. It starts 46 px above a base line set 10 px below the
        // anchor's.
        number.direction |= number.parent.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
        number.setFlag(1, number.parent.hasFlag(1));
        number.baseY += 10;
        number.y = number.baseY - 46;
        number.playAction(number.getAction(), true);
        // The spark is spawned at the number's position, after any 30 px shift.
        spawnHitEffect(number.parent, number.x, number.y, number.baseY);
        return number;
    }

    /**
     * A damage number shows action 0 for 2 ticks and action 1 for 6 more, then removes itself.
     * stateTicks is zeroed at each switch, so each phase counts from 0. During action 1 the second
     * image id is copied into the first slot on each tick.
     */
    private void updateDamageNumber() {
        switch (getAction()) {
            case 0:
                if (stateTicks == 2) {
                    playAction(1, true);
                    stateTicks = 0;
                }
                break;
            case 1:
                imageIds[0] = imageIds[1];
                if (stateTicks == 6) {
                    setFlag(68, true);
                    stateTicks = 0;
                }
                break;
            default:
                break;
        }
        applyPhysics();
    }

    /**
     * Stores the destination for initPlayer and picks a screen change. mode starts at 4, fade sets
     * bit 1 and hold sets bit 2, so fade with hold gives 7. A map id of 5 or more stops the game
     * loop and opens screen 4. Another non-negative map sets changingMap, and the same map or a
     * negative id moves to another area of the current map.
     */
    private static void changeMap(boolean fade, boolean hold, short map, short area, int spawnX, int spawnY,
            boolean faceLeft) {
        Game.pendingX = spawnX;
        Game.pendingY = spawnY;
        Game.nextArea = area;
        Game.nextMap = map;
        Game.transitionFlag = faceLeft;
        Game.clearKeys();
        int mode = 4;
        if (fade) {
            mode = 5;
        }
        if (hold) {
            mode |= 2;
        }
        if (map >= 5) {
            Game.setRunning(false);
            Game.screen().changeScreen(4, mode, null);
            return;
        }
        if (Game.mapId != map && map >= 0) {
            Game.changingMap = true;
            Game.screen().changeScreen(10, mode, null);
            return;
        }
        Game.areaId = area;
        Game.enteringArea = true;
        Game.screen().changeScreen(10, mode, null);
    }

    /**
     * Applies the queued state if its row has an action: it zeroes stateTicks, records prevState,
     * plays the action with pendingLoop as restart, empties hitList and sets looping from column
     * 4. A queued state whose action is -1 is not entered and stays queued until something
     * replaces it.
     */
    private void startQueued() {
        if (pendingState >= 0 && actionTable != null) {
            byte action = actionTable[pendingState * 5 + 0];
            if (action >= 0) {
                stateTicks = 0;
                prevState = state;
                state = pendingState;
                playAction(action, pendingLoop);
                hitList.clear();
                animLoop = actionTable[pendingState * 5 + 4] == 1;
                pendingState = -1;
            }
        }
    }

    /**
     * Only the last state queued before startQueued counts. Negative states are ignored, and so is
     * any actor whose actionTable is null, such as one cleared by reset.
     */
    private void queueState(byte next, boolean loop) {
        if (next >= 0 && actionTable != null) {
            pendingState = next;
            pendingLoop = loop;
        }
    }

    /**
     * Queues next with restart, so re-entering the current state restarts its animation.
     */
    public final void setState(byte next) {
        queueState(next, true);
    }

    /**
     * setAnimation has already stored action by the time getAction is read, so motion is applied
     * only when restart is true.
     */
    public final void playAction(int action, boolean restart) {
        setAnimation(action, restart, true);
        if (restart || getAction() != action) {
            applyMotion(action);
        }
    }

    /**
     * Each template action has a 5-byte motion row: a mask, then velX, velY, jumpVel and gravity.
     * Mask bits 1, 2, 4 and 8 select which of the four values to set. velX is mirrored when moving
     * or facing left and velY when moving up, and pushX is cleared in every case.
     */
    private void applyMotion(int action) {
        byte[] motions = template.motions;
        int offset = action * 5;
        byte mask = motions[0 + offset];
        if ((mask & 1) != 0) {
            velX = motions[1 + offset];
            if ((direction & DIR_LEFT) != 0 || hasFlag(1)) {
                velX = (short) -velX;
            }
        }
        if ((mask & 2) != 0) {
            velY = motions[2 + offset];
        }
        if ((mask & 4) != 0) {
            jumpVel = motions[3 + offset];
        }
        if ((mask & 8) != 0) {
            gravity = motions[4 + offset];
        }
        if ((direction & DIR_UP) != 0 && (mask & 2) != 0) {
            velY = (short) -velY;
        }
        pushX = 0;
    }

    /**
     * Returns a new array holding the four motion values of action (velX, velY, jumpVel, gravity)
     * without the mask.
     */
    private byte[] motionValues(int action) {
        byte[] motions = template.motions;
        int offset = action * 5;
        return new byte[]{motions[1 + offset], motions[2 + offset], motions[3 + offset], motions[4 + offset]};
    }

    /**
     * Runs on the victim and scans Game.actors for an attacker whose attack box overlaps this body
     * box. The attacker must be on the other side (template flag 4 differs) and within 240 by 320
     * px, and this actor must be hittable (template flag 8) and not invincible. If such an
     * attacker already has this actor in its hitList, the whole scan ends for this tick.
     */
    private void checkHits() {
        for (int i = 0; i < Game.actorCount; i++) {
            Actor other = Game.actors[i];
            int selfSide = (template.flags & 4) != 0 ? 1 : 0;
            int otherSide = (other.template.flags & 4) != 0 ? 1 : 0;
            if (other != this && invincibleTicks <= 0 && (template.flags & 8) != 0 && (selfSide ^ otherSide) != 0
                    && withinRange(other.x, other.baseY, x, baseY, 240, 320)
                    && boxesOverlap(other.computeAttackBox(other.hasFlag(1)), computeBodyBox(hasFlag(1)))) {
                if (other.hitList.indexOf(this) != -1) {
                    return;
                }
                // The hit counts if the attacker's state has reach flag 1, the two are within 12
                // px in depth, or the attacker is flagged attacking. The method returns after
                // recording it, so one hit is taken per tick.
                if ((other.actionTable != null && other.actionValue(other.state, 2) == 1 || sameRow(other)
                        || other.attacking) && !wasHit) {
                    wasHit = true;
                    attacker = other;
                    if (!other.piercing) {
                        other.hitList.add(this);
                    }
                    if (Game.bosses.indexOf(this) != -1) {
                        for (int j = 0; j < Game.bosses.count; j++) {
                            ((Actor) Game.bosses.get(j)).bossFocus = false;
                        }
                        bossFocus = true;
                    }
                    // Hits by the player or its children raise Game.hitCombo, keep
                    // Game.maxHitCombo at the highest count and replay action 2 of the combo
                    // counter.
                    if (other == player || other.parent == player) {
                        Game.comboIdle = 0;
                        Game.hitCombo++;
                        if (Game.comboCounter != null) {
                            Game.comboCounter.playAction(2, true);
                        }
                        if (Game.hitCombo > Game.maxHitCombo) {
                            Game.maxHitCombo = Game.hitCombo;
                        }
                    }
                    other.landedHit = true;
                    return;
                }
            }
        }
    }

    private void aiIdle() {
        stateTicks = 0;
        aiPhase = 0;
    }

    /**
     * An enemy whose previous state was 6 skips the 10-tick alert and chooses an attack at once,
     * with stateTicks preset to 8.
     */
    private void aiAlert() {
        if (prevState == 6) {
            stateTicks = 8;
            aiChooseAttack();
            return;
        }
        stateTicks = 0;
        aiPhase = 1;
    }

    /**
     * The walk home starts only if an attack has been chosen at some earlier point.
     */
    private void aiReturn() {
        if (aiAttack != -1) {
            stateTicks = 0;
            aiPhase = 5;
        }
    }

    /**
     * Picks a random attack state from 9 to 12, plus 20 when the table has more than 20 rows. A
     * pick of 20 is rerolled among the first four when a 0 to 99 roll is below 30. A pick whose
     * row action is -1 is retried, up to 42 picks in all, after which the last pick stays.
     */
    private void aiChooseAttack() {
        aiPhase = 2;
        stateTicks = 0;
        aiAttack = 9;
        byte[] choices = {9, 10, 11, 12};
        if (actionTable.length / 5 > 20) {
            choices = new byte[]{9, 10, 11, 12, 20};
        }
        int tries = 0;
        do {
            aiAttack = choices[Game.randInt(0, choices.length - 1)];
            if (aiAttack == 20 && Game.randInt(0, 99) < 30) {
                aiAttack = choices[Game.randInt(0, 3)];
            }
            if (actionValue(aiAttack, 0) != -1) {
                return;
            }
        } while (tries++ <= 40);
    }

    private void aiStartAttack() {
        queueState(aiAttack, true);
        aiPhase = 3;
        startQueued();
    }

    private void aiWalk() {
        stateTicks = 0;
        aiPhase = 6;
    }

    /**
     * Home means within 15 px of the spawn point on both axes.
     */
    private boolean isAtHome() {
        int dx = x - spawnX;
        int dy = baseY - spawnBaseY;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dy < 16 && dx < 16) {
            return true;
        }
        return false;
    }

    /**
     * Runs only in the idle and walk states 0 to 2, so attacks and knockdowns play out before the
     * AI decides again.
     */
    private void updateEnemyAi() {
        if (state == 0 || state == 1 || state == 2) {
            if (aiPhase == 0) {
                // The alert test measures the player's distance from the spawn point, not from the
                // enemy.
                if (withinRange(spawnX, spawnBaseY, player.x, player.baseY, 220, 320)) {
                    aiAlert();
                } else if (!isAtHome()) {
                    aiReturn();
                }
            } else if (aiPhase == 1) {
                if (stateTicks >= 10) {
                    aiChooseAttack();
                }
            } else if (aiPhase == 2) {
                int distX = player.x - x;
                if (distX < 0) {
                    distX = -distX;
                }
                // Reach is column 3 times 10 px across. In depth it is the same when column 2 is
                // 1, and 12 px otherwise. With column 3 equal to 6, the enemy attacks within 60 px
                // across and 12 px in depth.
                int reachX = actionValue(aiAttack, 3) * 10;
                int reachY = actionValue(aiAttack, 2) == 1 ? reachX : 12;
                int roll = Game.randInt(0, 99);
                // In reach, 80% of rolls attack, except that when the player is within 30 by 12
                // px, 20% of those turn away for 8 ticks instead. The other 20% walk toward the
                // player, or away from it 30% of the time, for distX / speed ticks; with distX 120
                // and speed 6 that is 20 ticks.
                if (isNear(player, reachX, reachY)) {
                    if (roll < 80) {
                        int closeRoll = Game.randInt(0, 99);
                        if (isNear(player, 30, 12) && closeRoll < 20) {
                            direction = getRelativeFacing(player);
                            direction ^= 0xf;
                            aiWander(8);
                            stateTicks = 0;
                        } else {
                            aiStartAttack();
                        }
                    } else {
                        direction = getRelativeFacing(player);
                        byte[] walk = motionValues(actionValue(1, 0));
                        // A walk action without horizontal speed counts as speed 4, so the
                        // division is defined.
                        walk[0] = walk[0] == 0 ? 4 : walk[0];
                        if (Game.randInt(0, 99) < 30) {
                            direction ^= 0xf;
                        }
                        aiWander(distX / walk[0]);
                        aiWalk();
                    }
                } else {
                    // Out of reach and close to the player, a roll below 20 wanders 4 ticks,
                    // reversed 20% of the time. Otherwise, a roll below 90 heads for the player
                    // for distance / speed ticks, with the depth part flipped 30% of the time.
                    // That is the full count within 40 px across and a random half to sixth of it
                    // beyond; the remaining rolls go idle.
                    int closeRoll = Game.randInt(0, 99);
                    if (isNear(player, 30, 12) && closeRoll < 20) {
                        if (Game.randInt(0, 99) < 20) {
                            direction ^= 0xf;
                            aiWander(4);
                        } else {
                            aiWander(4);
                        }
                    } else if (closeRoll < 90) {
                        direction = getRelativeFacing(player);
                        byte step = motionValues(actionValue(1, 0))[0];
                        byte speed = step == 0 ? 4 : step;
                        int ticks = Game.distance(player.x, player.baseY, x, baseY) / speed;
                        if (Game.randInt(0, 99) < 30) {
                            direction ^= DIR_UP | DIR_DOWN;
                        }
                        if (distX < 40) {
                            aiWander(ticks);
                        } else {
                            aiWander(ticks / Game.randInt(2, 6));
                        }
                        aiWalk();
                    } else {
                        aiIdle();
                    }
                }
            } else if (aiPhase == 3) {
                if (state == 0) {
                    aiIdle();
                }
            } else if (aiPhase == 4) {
                if (state == 0) {
                    aiIdle();
                }
            } else if (aiPhase == 5) {
                if (withinRange(spawnX, spawnBaseY, player.x, player.baseY, 220, 320)) {
                    aiIdle();
                } else if (!isAtHome()) {
                    if (state != 1) {
                        setState((byte) 1);
                    }
                    byte[] walk = motionValues(getAction());
                    byte stepY = motionValues(actionValue(2, 0))[1];
                    if (x > spawnX + walk[0]) {
                        velX = (short) -walk[0];
                    } else if (x < spawnX - walk[0]) {
                        velX = walk[0];
                    } else {
                        velX = 0;
                    }
                    if (baseY - stepY > spawnBaseY) {
                        velY = (short) -stepY;
                    } else if (baseY + stepY < spawnBaseY) {
                        velY = stepY;
                    } else {
                        velY = 0;
                    }
                } else {
                    setState((byte) 0);
                    aiTimer = 0;
                    aiIdle();
                }
            } else if (aiPhase == 6) {
                aiTimer--;
                if (aiTimer <= 0) {
                    if (isNear(player, 10, 10)) {
                        aiTimer++;
                    } else {
                        setState((byte) 0);
                        aiTimer = 0;
                        aiIdle();
                    }
                }
            }
        }
        // An enemy whose walk action has no horizontal speed has both velocities zeroed after
        // every AI pass, whatever its state.
        if (motionValues(actionValue(1, 0))[0] == 0) {
            velY = 0;
            velX = 0;
        }
    }

    /**
     * Starts a walk of ticks length at a fixed 6 px across and 1 px in depth, following the
     * direction bits. If the next step on an axis meets a -1 tile or a wall margin, that axis is
     * reversed together with its direction bit.
     */
    private void aiWander(int ticks) {
        aiTimer = (short) ticks;
        setState((byte) 1);
        if ((direction & DIR_LEFT) != 0) {
            velX = -6;
            if ((direction & DIR_DOWN) != 0) {
                velY = 1;
            } else {
                velY = -1;
            }
        } else {
            velX = 6;
            if ((direction & DIR_DOWN) != 0) {
                velY = 1;
            } else {
                velY = -1;
            }
        }
        if (tileAt(x + velX, baseY) == -1 || isLeftBlocked(x + velX) || isRightBlocked(x + velX)) {
            direction ^= DIR_LEFT | DIR_RIGHT;
            velX = (short) -velX;
        }
        if (tileAt(x, baseY + velY) == -1 || isTopBlocked(baseY + velY) || isBottomBlocked(baseY + velY)) {
            direction ^= DIR_UP | DIR_DOWN;
            velY = (short) -velY;
        }
    }

    /**
     * Enemy state machine, run after the AI and followed by applyPhysics. Stunned enemies skip the
     * AI but still run their states.
     */
    private void updateEnemyState() {
        if (!stunned) {
            updateEnemyAi();
        }
        switch (state) {
            case 0:
                // Idle and walking enemies keep facing the player.
                if (x >= player.x) {
                    setFlag(1, true);
                    break;
                }
                if (x < player.x) {
                    setFlag(1, false);
                }
                break;
            case 1:
            case 2:
                if (x >= player.x) {
                    setFlag(1, true);
                    break;
                }
                if (x < player.x) {
                    setFlag(1, false);
                }
                break;
            // A knockdown state ends on landing, or at once when its action has no jump velocity.
            // Landing from state 4 or 5 plays sound 2 and goes to 7.
            case 3:
                if (y >= baseY && jumpVel > 0 || motionValues(actionValue(state, 0))[2] == 0) {
                    y = baseY;
                    setState((byte) 4);
                }
                break;
            case 4:
                if (y >= baseY && jumpVel > 0 || motionValues(actionValue(state, 0))[2] == 0) {
                    y = baseY;
                    aiTimer = 0;
                    stateTicks = 0;
                    Game.playSound(2, Game.soundVolume);
                    setState((byte) 7);
                }
                break;
            case 5:
                if (y >= baseY && jumpVel > 0 || motionValues(actionValue(state, 0))[2] == 0) {
                    y = baseY;
                    aiTimer = 0;
                    stateTicks = 0;
                    Game.playSound(2, Game.soundVolume);
                    setState((byte) 7);
                }
                break;
            // After recovering, a boss (flag 256) chooses an attack immediately.
            case 6:
                if (animEnded) {
                    setState((byte) 0);
                    if (hasFlag(256)) {
                        aiChooseAttack();
                    }
                }
                break;
            // State 7 ends either in death, which is state 8 with loot, experience and a kill
            // count unless the enemy is stunned, or in recovery state 6 facing the player.
            // hitStreak resets once it reaches 8.
            case 7:
                if (animEnded) {
                    if (hitStreak >= 8) {
                        hitStreak = 0;
                    }
                    if (hasFlag(4)) {
                        setState((byte) 8);
                        if (!stunned) {
                            dropLoot(this);
                            player.gainExp(calcExp());
                            Game.killCounts[kind]++;
                        }
                        break;
                    }
                    if (x >= player.x) {
                        setFlag(1, true);
                    } else if (x < player.x) {
                        setFlag(1, false);
                    }
                    setState((byte) 6);
                }
                break;
            // The death animation ends by setting bit 64, which stops updates and drawing.
            case 8:
                if (animEnded) {
                    setFlag(64, true);
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                {
                    // Same packed sound column as in updateShot.
                    byte sound = actionTable[state * 5 + 4];
                    if (sound > 15 && stateTicks == (sound >> 4 & 0xf)) {
                        Game.playSound(sound & 0xf, Game.soundVolume);
                    }
                    // Kind-specific attacks. Kind 29 lunges forward and clears hitList on every
                    // tick, and in states 9 and 10 it also hops 12 px up on tick 1 and back on
                    // tick 2. Kind 31 fires rows of three shots or single shots ahead every 5 or 6
                    // ticks, up to tick 10. Kind 32 speeds up by 2 per tick from tick 4 to tick 7.
                    if (kind == 29) {
                        if (state != 9 && state != 10) {
                            attacking = true;
                            hitList.clear();
                            if (stateTicks <= 3) {
                                if (hasFlag(1)) {
                                    velX -= 4;
                                } else {
                                    velX += 4;
                                }
                                Game.playSound(5, 2);
                            }
                        } else {
                            hitList.clear();
                            attacking = true;
                            if (stateTicks < 3) {
                                if (hasFlag(1)) {
                                    velX -= 3;
                                } else {
                                    velX += 3;
                                }
                            }
                            if (stateTicks == 1) {
                                velY -= 12;
                            }
                            if (stateTicks == 2 && velY != 0) {
                                velY += 12;
                            }
                            Game.playSound(8, 2);
                        }
                    } else if (kind == 30) {
                        if ((state == 9 || state == 10) && stateTicks == 1) {
                            Game.playSound(8, 2);
                        }
                    } else if (kind == 31) {
                        if (state == 10) {
                            if (stateTicks % 5 == 0 && stateTicks < 11) {
                                if (hasFlag(1)) {
                                    // Shots land further ahead as stateTicks grows. At tick 5 the
                                    // middle one is 75 px ahead and the outer ones 50 px ahead and
                                    // 60 px to either side in depth; at tick 10 these become 150
                                    // and 100.
                                    spawnShot(this, x - stateTicks * 10, baseY - 60);
                                    spawnShot(this, x - stateTicks * 15, baseY);
                                    spawnShot(this, x - stateTicks * 10, baseY + 60);
                                } else {
                                    spawnShot(this, x + stateTicks * 10, baseY - 60);
                                    spawnShot(this, x + stateTicks * 15, baseY);
                                    spawnShot(this, x + stateTicks * 10, baseY + 60);
                                }
                                Game.playSound(8, 2);
                            }
                        } else if (stateTicks % 6 == 0 && stateTicks < 11) {
                            Game.playSound(5, 1);
                            if (hasFlag(1)) {
                                spawnShot(this, x - stateTicks * 12, baseY);
                            } else {
                                spawnShot(this, x + stateTicks * 12, baseY);
                            }
                        }
                    } else if (kind == 32 && (state == 9 || state == 10)) {
                        if (stateTicks > 3 && stateTicks < 8) {
                            if (hasFlag(1)) {
                                velX -= 2;
                            } else {
                                velX += 2;
                            }
                        }
                        if (stateTicks == 8) {
                            Game.playSound(8, 2);
                        }
                    }
                    // The attack ends on landing, or when the animation ends on the ground.
                    // Clearing attacking stops it counting in checkHits.
                    if (y >= baseY && jumpVel > 0) {
                        y = baseY;
                        setState((byte) 0);
                        aiTimer = 0;
                        attacking = false;
                        break;
                    }
                    if (animEnded && y == baseY) {
                        setState((byte) 0);
                        aiTimer = 0;
                        attacking = false;
                    }
                    break;
                }
            // States 15 and 16 zero aiTimer and stateTicks on every tick, so stateTicks stays 0
            // here. While the player is in one of the special moves, that move drags the enemy
            // instead of the reaction playing out.
            case 15:
            case 16:
                aiTimer = 0;
                stateTicks = 0;
                if (hitStreak >= 8) {
                    hitStreak = 0;
                }
                // Player state 20 pulls the enemy toward the move's start point at speed 3. From
                // the player's tick 18 it lifts the enemy toward 70 px above that point.
                if (player.state == 20) {
                    velX = 0;
                    jumpVel = 0;
                    velY = 0;
                    if (player.stateTicks < 18) {
                        moveToward(player.spawnX, player.spawnBaseY, 3);
                        break;
                    }
                    jumpToward(player.spawnX, player.spawnY - 70, 2);
                    break;
                }
                // For its first 10 ticks, player state 17 drags the enemy at speed 6 to 75 px in
                // front of the move's start point.
                if (player.state == 17) {
                    velX = 0;
                    jumpVel = 0;
                    velY = 0;
                    if (player.stateTicks < 10) {
                        int offset = 75;
                        if (player.hasFlag(1)) {
                            offset = -75;
                        }
                        moveToward(player.spawnX + offset, player.spawnBaseY, 6);
                    }
                    break;
                }
                // For its first 15 ticks, player state 21 throws the enemy toward a point 80 px
                // beside the start point, on the enemy's side, and 60 px up.
                if (player.state == 21) {
                    velX = 0;
                    jumpVel = 0;
                    velY = 0;
                    if (player.stateTicks < 15) {
                        if (x > player.x) {
                            jumpToward(player.spawnX + 80, player.spawnY - 60, 8);
                            break;
                        }
                        jumpToward(player.spawnX - 80, player.spawnY - 60, 8);
                    }
                    break;
                }
                if (animEnded) {
                    setState((byte) 0);
                }
                break;
            // State 17 is a slide. Inside the camera view with 20 px margins, the enemy lands into
            // state 19. At the view's edge it bounces back into state 18 with jumpVel -10 and
            // reversed velX, pushed by 2 along its new direction.
            case 17:
                if (x - 20 > Game.cameraX() && x + 20 < Game.cameraX() + Game.viewWidth()) {
                    if (y >= baseY && jumpVel > 0) {
                        y = baseY;
                        Game.playSound(2, Game.soundVolume);
                        setState((byte) 19);
                    }
                    break;
                }
                Game.playSound(1, Game.alertSound);
                setState((byte) 18);
                jumpVel = -10;
                velX = (short) -velX;
                if (velX < 0) {
                    pushX = -2;
                    break;
                }
                pushX = 2;
                break;
            case 18:
                if (y >= baseY && jumpVel > 0) {
                    y = baseY;
                    pushX = 0;
                    setState((byte) 19);
                }
                break;
            case 19:
                if (y >= baseY && jumpVel > 0) {
                    y = baseY;
                    pushX = 0;
                    setState((byte) 7);
                }
                break;
            // When state 20's animation ends, the player's current position is locked in as the
            // jump target.
            case 20:
                if (animEnded) {
                    setState((byte) 21);
                    setFlag(1, player.x < x);
                    targetX = (short) player.x;
                    targetY = (short) player.baseY;
                }
                break;
            // State 21 homes in on the target. The distance divided by speed 8, or 14 for a boss,
            // gives the steps left, and velX and velY cover the remaining gap in that many steps.
            // If approxDist gives 96 at speed 8, steps is 12 and a 60 px gap gives velX 5. Gravity
            // grows on each tick while the enemy falls, and a blocked tile zeroes that axis.
            case 21:
                {
                    int dx = Math.abs(targetX - x + velX);
                    int dy = Math.abs(targetY - baseY + velY);
                    int speed = 8;
                    if (hasFlag(256)) {
                        speed = 14;
                    }
                    int steps = Geometry.approxDist(dx, dy) / speed;
                    if (jumpVel > 0) {
                        gravity++;
                    }
                    if (y >= baseY && jumpVel > 0) {
                        y = baseY;
                        Game.playSound(1, Game.soundVolume);
                        setState((byte) 22);
                        break;
                    }
                    if (steps > 0) {
                        velX = (short) ((targetX - x) / steps);
                        velY = (short) ((targetY - baseY) / steps);
                        int tileVertical = tileAt(x, baseY + velY);
                        int tileHorizontal = tileAt(x + velX, baseY);
                        if (tileVertical == -1) {
                            velY = 0;
                        }
                        if (tileHorizontal == -1) {
                            velX = 0;
                        }
                    }
                    break;
                }
            case 22:
                if (animEnded) {
                    y = baseY;
                    setState((byte) 0);
                    Game.playSound(1, Game.soundVolume);
                }
                break;
            default:
                if (animEnded) {
                    setState((byte) 0);
                }
                break;
        }
        applyPhysics();
    }

    /**
     * hp at or below zero sets the dead bit; the callers then choose the death states.
     */
    private void checkDeath() {
        if (hp <= 0) {
            setFlag(4, true);
        }
    }

    public final void refillHp() {
        hp = maxHp;
    }

    private void refillMp() {
        mp = maxMp;
    }

    /**
     * Heals up to maxHp; damageHp stops at 0.
     */
    public final void healHp(int amount) {
        hp += amount;
        if (hp >= maxHp) {
            hp = maxHp;
        }
    }

    private void damageHp(int amount) {
        hp -= amount;
        if (hp < 0) {
            hp = 0;
        }
    }

    public final void healMp(int amount) {
        mp += amount;
        if (mp >= maxMp) {
            mp = maxMp;
        }
    }

    /**
     * Experience for killing this enemy. A player 1 to 4 levels above gets 14, 10, 8 or 4, and 5
     * or more levels above gets 1. Otherwise it is 15 times (level difference + 1), so an equal
     * level gives 15 and an enemy 2 levels above gives 45, multiplied by 4 when the screen has
     * flag 4.
     */
    private int calcExp() {
        if (player.level - level == 1) {
            return 14;
        }
        if (player.level - level == 2) {
            return 10;
        }
        if (player.level - level == 3) {
            return 8;
        }
        if (player.level - level == 4) {
            return 4;
        }
        if (player.level - level >= 5) {
            return 1;
        }
        int exp = (level - player.level + 1) * 100 * 15 / 100;
        if (Game.screen().hasFlag(4)) {
            return exp * 4;
        }
        return exp;
    }

    /**
     * Called on the player. Adds experience and levels up as many times as it covers. After any
     * level-up it spawns the kind 10 effect and rescales hp and mp: the old percentage of the old
     * maximum is applied to the new maximum, 20% of the new maximum is added, and the result is
     * capped. With hp 50 of 100 and a new maximum of 120, hp becomes 60 + 24 = 84.
     */
    private void gainExp(int amount) {
        Game.exp += amount;
        boolean levelUp = Game.exp >= Game.expToNext;
        int oldMaxHp = player.maxHp;
        int oldMaxMp = player.maxMp;
        while (Game.exp >= Game.expToNext) {
            tryLevelUp();
        }
        if (levelUp) {
            Actor effect = Game.spawnActor(10, 0, false, player);
            effect.onStageStart();
            effect.onSpawn();
            int hpPercent = player.hp * 100 / oldMaxHp;
            player.hp = player.maxHp * hpPercent / 100 + player.maxHp * 20 / 100;
            if (player.hp > player.maxHp) {
                player.hp = player.maxHp;
            }
            int mpPercent = player.mp * 100 / oldMaxMp;
            player.mp = player.maxMp * mpPercent / 100 + player.maxMp * 20 / 100;
            if (player.mp > player.maxMp) {
                player.mp = player.maxMp;
            }
        }
    }

    /**
     * Raises level and the player's base stats in Game by one step, carries the surplus experience
     * over and recomputes the stats. Skill points stop growing at six per skill.
     */
    private boolean tryLevelUp() {
        if (Game.exp >= Game.expToNext) {
            level++;
            int remaining = Game.exp - Game.expToNext;
            Game.strength += 2;
            Game.defense++;
            Game.bonusHp += 10;
            Game.bonusMp += 5;
            Game.critical++;
            Game.dodge++;
            Game.statPoints += 2;
            if (Game.skillPoints < Game.skills.length * 6) {
                Game.skillPoints++;
            }
            Game.updatePlayerStats();
            Game.exp = remaining > 0 ? remaining : 0;
            return true;
        }
        return false;
    }

    /**
     * Sets level and the derived stats, then fills hp. The player takes its stats from
     * Game.updatePlayerStats. An actor whose parent is a boss gets 200 * (2 * level + 1) hp, a
     * boss 300 * (2 * level + 1), and any other actor 150 * (2 * level + 1) with attack 17 per
     * level, so a level 3 ordinary enemy has 1050 hp and 51 attack.
     */
    private void initStats(int level) {
        this.level = level;
        if (this == player) {
            Game.updatePlayerStats();
        } else if (parent != null && (parent.stateFlags & 0x100) != 0) {
            maxHp = 200 * (level * 2 + 1);
            maxMp = 1000;
            attackPower = level * 6;
        } else if ((stateFlags & 0x100) != 0) {
            maxHp = 300 * (level * 2 + 1);
            maxMp = 1000;
            attackPower = level * 6;
        } else {
            maxHp = 150 * (level * 2 + 1);
            maxMp = 1000;
            attackPower = level * 17;
        }
        refillHp();
    }

    /**
     * Computes damage in both directions. Against a non-player victim the base is
     * Game.playerDamage, whoever the attacker is; against the player it is the attacker's
     * attackPower. Both vary by up to a tenth either way, so 100 gives 90 to 110.
     */
    private static void applyDamage(Actor attacker, Actor victim) {
        if (victim != player) {
            int damage = Game.playerDamage + Game.randInt(-Game.playerDamage / 10, Game.playerDamage / 10);
            // A roll of 0 to 99 below 1 misses. The critical chance is per mille, from base,
            // equipped and equipment bonuses, and a critical adds a third, so 90 becomes 120.
            // Boost mode doubles the damage, and the weapon bonus is added afterwards unless the
            // hit missed.
            boolean miss = Game.randInt(0, 99) < 1;
            int critChance = Game.critical + Game.equipCritical + Game.equipmentStats(Game.equipment)[4];
            boolean critical = false;
            if (miss) {
                damage = 0;
                critical = false;
            } else if (Game.randInt(0, 999) < critChance) {
                critical = true;
                damage += damage / 3;
            }
            if (Game.boostMode) {
                damage *= 2;
            }
            Item weapon;
            if (!miss && (weapon = Game.equippedItem()) != null) {
                damage += weapon.bonus();
            }
            // Stunned victims lose no hp but still show a number.
            if (!victim.stunned) {
                victim.damageHp(damage);
            }
            showDamage(victim, damage, critical);
            return;
        }
        int damage = attacker.attackPower + Game.randInt(-attacker.attackPower / 10, attacker.attackPower / 10);
        int dodgeChance;
        // A power-up sets the dodge chance to 9999 against a 0 to 999 roll, so the damage is 0,
        // and no number is shown.
        if (Game.powerUpActive) {
            dodgeChance = 9999;
        } else {
            dodgeChance = Game.dodge + Game.equipDodge + Game.equipmentStats(Game.equipment)[5];
        }
        // Boost mode halves damage to the player, and in area 3 the player loses no hp.
        boolean critical = Game.randInt(0, 99) < 1;
        if (Game.randInt(0, 999) < dodgeChance) {
            damage = 0;
            critical = false;
        } else if (critical) {
            damage += damage / 3;
        }
        if (Game.boostMode) {
            damage /= 2;
        }
        if (!victim.stunned && Game.areaId != 3) {
            victim.damageHp(damage);
        }
        if (!Game.powerUpActive) {
            showDamage(victim, damage, critical);
        }
    }

    /**
     * The side walls leave a 10 px margin; the top and bottom checks have none.
     */
    private static boolean isLeftBlocked(int value) {
        if (value < Game.leftWall + 10) {
            return true;
        }
        return false;
    }

    private static boolean isRightBlocked(int value) {
        if (value > Game.rightWall - 10) {
            return true;
        }
        return false;
    }

    private static boolean isTopBlocked(int value) {
        if (value < Game.topWall) {
            return true;
        }
        return false;
    }

    private static boolean isBottomBlocked(int value) {
        if (value > Game.bottomWall) {
            return true;
        }
        return false;
    }

    /**
     * Moves the actor one tick. It computes the next position including pushes, then applies in
     * order: the world edge clamp on the current x, the wall clamps (horizontal ones for the
     * player only), solid-actor blocking, tile blocking, and finally the move and the jump arc.
     */
    private void applyPhysics() {
        int oldX = x;
        int oldBaseY = baseY;
        int nextX = x + velX + pushX;
        int nextBaseY = baseY + velY + pushY;
        boolean moveX = true;
        boolean moveY = true;
        // The world clamp tests the current x, so an actor is pulled back on the tick after it
        // crosses the edge.
        if (x < 10) {
            x = 10;
            pushX = 0;
            velX = 0;
        } else if (x > Game.worldWidth - 10) {
            x = Game.worldWidth - 10;
            pushX = 0;
            velX = 0;
        }
        if (isLeftBlocked(nextX) && this == player) {
            x = Game.leftWall + 10;
            moveX = false;
        } else if (isRightBlocked(nextX) && this == player) {
            x = Game.rightWall - 10;
            moveX = false;
        }
        if (isTopBlocked(nextBaseY)) {
            baseY = Game.topWall + 1;
            moveY = false;
        } else if (isBottomBlocked(nextBaseY)) {
            baseY = Game.bottomWall - 1;
            moveY = false;
        }
        // A solid actor tests its next position against every other actor's solid box, then
        // returns to its place. An overlap while moving purely sideways blocks x, and any vertical
        // direction bit makes it block y instead. The parent and actors with negative ids are not
        // tested, and a mover with flag 8, 16 or 4 tests nothing.
        if ((template.flags & 2) != 0) {
            x = nextX;
            baseY = nextBaseY;
            for (int i = 0; i < Game.actorCount; i++) {
                Actor other = Game.actors[i];
                if (other != this && other.id > -1 && parent != other && !hasFlag(8)
                        && boxesOverlap(worldSolidBox(), other.worldSolidBox()) && !hasFlag(16) && !hasFlag(4)) {
                    if ((direction & DIR_UP) == 0 && (direction & DIR_DOWN) == 0) {
                        if ((direction & DIR_LEFT) != 0 || (direction & DIR_RIGHT) != 0) {
                            moveX = false;
                        }
                    } else {
                        moveY = false;
                    }
                }
            }
            x = oldX;
            baseY = oldBaseY;
        }
        // Tile value -1 blocks. A blocked depth step also drops velY and pushY, while a blocked
        // side step leaves velX in place.
        int tileVertical = tileAt(x, nextBaseY);
        int tileHorizontal = tileAt(nextX, baseY);
        if (tileVertical == -1 && (velY != 0 || pushY != 0)) {
            pushY = 0;
            velY = 0;
            moveY = false;
        }
        if (tileHorizontal == -1 && (velX != 0 || pushX != 0)) {
            moveX = false;
        }
        // pushX feeds velX only when x may move.
        if (moveX) {
            velX += pushX;
            x += velX;
        }
        // y follows both the jump arc and velY, but baseY follows velY only when allowed. A
        // blocked depth move can therefore leave y off the base line until the landing clamp
        // catches it.
        jumpVel += gravity;
        y += jumpVel + velY;
        if (moveY) {
            baseY += velY;
        }
        if (y >= baseY && jumpVel > 0) {
            y = baseY;
        }
    }

    /**
     * Called when a stage starts. Finds the actor's script by matching id in Game.scriptIds, then
     * sets the actor up by kind. Player kinds 26 to 28 go through initPlayer, enemies 29 to 57 get
     * an action table, a drop table and a level from params[0], and shots (kind 58) get the shot
     * table.
     */
    public final void onStageStart() {
        triggerInside = false;
        stunned = false;
        scriptStep = 0;
        for (int i = 0; i < Game.scriptIds.length; i++) {
            if (Game.scriptIds[i] == id) {
                scriptIndex = i;
                break;
            }
        }
        switch (kind) {
            case 26:
            case 27:
            case 28:
                initPlayer();
                return;
            case 29:
                actionTable = ELITE_ACTIONS_ALT;
                dropTable = DROP_TABLE_A;
                initStats(params[0]);
                return;
            case 30:
                actionTable = ELITE_ACTIONS;
                dropTable = DROP_TABLE_B;
                initStats(params[0]);
                return;
            case 31:
                actionTable = ELITE_ACTIONS;
                dropTable = DROP_TABLE_C;
                initStats(params[0]);
                return;
            case 32:
                actionTable = ELITE_ACTIONS;
                dropTable = DROP_TABLE_D;
                initStats(params[0]);
                return;
            case 33:
                actionTable = ELITE_ACTIONS;
                dropTable = DROP_TABLE_E;
                initStats(params[0]);
                return;
            case 34:
                actionTable = ELITE_ACTIONS;
                dropTable = DROP_TABLE_F;
                initStats(params[0]);
                return;
            case 35:
                actionTable = ELITE_ACTIONS;
                dropTable = DROP_TABLE_G;
                initStats(params[0]);
                return;
            case 36:
                actionTable = ELITE_ACTIONS;
                dropTable = DROP_TABLE_H;
                initStats(params[0]);
                return;
            case 37:
                actionTable = ELITE_ACTIONS;
                dropTable = DROP_TABLE_I;
                initStats(params[0]);
                return;
            case 38:
                actionTable = ENEMY_ACTIONS;
                dropTable = DROP_TABLE_A;
                initStats(params[0]);
                return;
            case 39:
                actionTable = ENEMY_ACTIONS;
                dropTable = DROP_TABLE_B;
                initStats(params[0]);
                return;
            case 40:
                actionTable = ENEMY_ACTIONS;
                dropTable = DROP_TABLE_C;
                initStats(params[0]);
                return;
            case 41:
                actionTable = ENEMY_ACTIONS;
                dropTable = DROP_TABLE_D;
                initStats(params[0]);
                return;
            case 42:
                actionTable = ENEMY_ACTIONS;
                dropTable = DROP_TABLE_E;
                initStats(params[0]);
                return;
            case 43:
                actionTable = ENEMY_ACTIONS;
                dropTable = DROP_TABLE_F;
                initStats(params[0]);
                return;
            case 44:
                actionTable = ENEMY_ACTIONS;
                dropTable = DROP_TABLE_G;
                initStats(params[0]);
                return;
            case 45:
                actionTable = ENEMY_ACTIONS;
                dropTable = DROP_TABLE_H;
                initStats(params[0]);
                return;
            case 46:
                actionTable = ENEMY_ACTIONS;
                dropTable = DROP_TABLE_A;
                initStats(params[0]);
                return;
            case 47:
                actionTable = ENEMY_ACTIONS;
                dropTable = DROP_TABLE_A;
                initStats(params[0]);
                return;
            case 48:
                actionTable = ENEMY_ACTIONS;
                dropTable = DROP_TABLE_A;
                initStats(params[0]);
                return;
            case 49:
                actionTable = ENEMY_ACTIONS;
                dropTable = DROP_TABLE_A;
                initStats(params[0]);
                return;
            case 50:
                actionTable = ENEMY_ACTIONS;
                dropTable = DROP_TABLE_A;
                initStats(params[0]);
                return;
            case 51:
                actionTable = ENEMY_ACTIONS;
                dropTable = DROP_TABLE_A;
                initStats(params[0]);
                return;
            case 52:
                actionTable = ENEMY_ACTIONS;
                dropTable = DROP_TABLE_A;
                initStats(params[0]);
                return;
            case 53:
                actionTable = ENEMY_ACTIONS;
                dropTable = DROP_TABLE_A;
                initStats(params[0]);
                return;
            case 54:
                actionTable = ENEMY_ACTIONS;
                dropTable = DROP_TABLE_A;
                initStats(params[0]);
                return;
            case 55:
                actionTable = ENEMY_ACTIONS;
                dropTable = DROP_TABLE_A;
                initStats(params[0]);
                return;
            case 56:
                actionTable = ENEMY_ACTIONS;
                dropTable = DROP_TABLE_A;
                initStats(params[0]);
                return;
            case 57:
                actionTable = ENEMY_ACTIONS;
                dropTable = DROP_TABLE_A;
                initStats(params[0]);
                return;
            // Shots get no drop table, so rollDrop returns -1 for them.
            case 58:
                actionTable = shotActions;
                initStats(params[0]);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the dead, frozen, hidden and inactive bits (92 = 64 | 16 | 8 | 4) so a spawned actor
     * becomes live, then places it by kind. Sparks pick their action, and kind 10 starts on the
     * player.
     */
    public final void onSpawn() {
        setFlag(92, false);
        switch (kind) {
            case 1:
                initHitEffect();
                return;
            case 2:
                return;
            case 7:
                return;
            case 10:
                x = player.x;
                y = player.y;
                baseY = y;
                break;
            default:
                break;
        }
    }

    /**
     * Entry point for one tick. Hit stop, game over or a removed actor stop everything. Otherwise
     * the scripted move, animation, script, queued state and kind handler run in that order, and
     * stateTicks rises last.
     */
    public final void updateActor() {
        if (hitStopTicks > 0) {
            hitStopTicks--;
            return;
        }
        if (!Game.gameOver && !hasFlag(64)) {
            // Scripted move. When the target is reached, the actor idles and resumes the waiting
            // script. Otherwise the first tick plays moveAction and faces the target, and each
            // tick covers 1/steps of the remaining gap, with steps = approxDist / moveSpeed. For a
            // 30 by 40 px gap, if approxDist gives 50 and moveSpeed is 5, steps is 10 and the
            // actor moves 3 and 4 px.
            if (scriptedMove) {
                int dx = Math.abs(targetX - x);
                int dy = Math.abs(targetY - baseY);
                if (dx <= 0 && dy <= 0) {
                    scriptedMove = false;
                    setState((byte) 0);
                    if (notifyActorId != -1) {
                        Game.actorsById[notifyActorId].resumeScript();
                        notifyActorId = -1;
                    }
                } else {
                    if (aiTimer == 0) {
                        playAction(moveAction, true);
                        direction = targetX - x < 0 ? DIR_LEFT : DIR_RIGHT;
                        setFlag(1, direction == DIR_LEFT);
                        aiTimer = 1;
                    }
                    int steps = 0;
                    // A moveSpeed of 0 throws ArithmeticException, which is caught and leaves
                    // steps at 0, so the actor stays put.
                    try {
                        steps = Geometry.approxDist(dx, dy) / moveSpeed;
                    } catch (Exception ignored) {}
                    if (steps > 0) {
                        x += (targetX - x) / steps;
                        baseY += (targetY - baseY) / steps;
                        y = baseY;
                    }
                }
                // Velocities are zeroed so physics adds nothing to the scripted step. A frozen or
                // stunned actor in a scripted move runs only its script, its tick count and its
                // animation.
                velX = 0;
                velY = 0;
                if (hasFlag(8) || stunned) {
                    updateScript();
                    stateTicks++;
                    updateAnimation();
                    return;
                }
            }
            // Frozen actors (flag 8) keep animating but skip their script and logic.
            updateAnimation();
            if (hasFlag(8)) {
                return;
            }
            updateScript();
            // The queued state is applied before the kind handler, so a state set by a script or
            // in the previous tick is in place when the handler runs.
            startQueued();
            switch (kind) {
                case 1:
                    updateHitEffect();
                    break;
                case 2:
                    updateDamageNumber();
                    break;
                case 7:
                    updateItem();
                    break;
                case 10:
                    // The level-up effect stops being drawn and updated once its animation ends
                    // (80 = 64 | 16).
                    if (animEnded) {
                        setFlag(80, true);
                    }
                    break;
                case 26:
                case 27:
                case 28:
                    updatePlayer();
                    break;
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                    updateEnemy();
                    break;
                case 58:
                    if (stateTicks == 0) {
                        hitStopLength = 3;
                    }
                    updateShot();
                    break;
                case 59:
                    updateEffect();
                    break;
                // Kinds 60 and 66 with action 1 fan out parts. For ticks 0 to 22, every third tick
                // spawns three kind 60 parts at -30, 0 and 30 degrees, turned by 180 when the
                // player faces left, 50 px ahead of this actor. The radius is 1 + 8t + t/2, so 26
                // at tick 3 and 179 at tick 21, and each table value times the radius is shifted
                // right by 14.
                case 60:
                case 66:
                    if (stateTicks == 0) {
                        hitStopLength = 1;
                    }
                    if (getAction() == 1) {
                        if (stateTicks > 22) {
                            remove();
                            break;
                        }
                        if (stateTicks % 3 == 0) {
                            int offsetX = 50;
                            int radius = 1 + ((stateTicks << 3) + (stateTicks >> 1));
                            if (player.hasFlag(1)) {
                                offsetX = -50;
                            }
                            for (int part = 0; part < 3; part++) {
                                int angle = part * 30 - 30;
                                if (player.hasFlag(1)) {
                                    angle += 180;
                                }
                                int dx = Game.sinTable(angle) * radius >> 14;
                                int dy = Game.cosTable(angle) * radius >> 14;
                                Actor spark = Game.spawnActor(60, 0, true, player);
                                spark.x = x + dx + offsetX;
                                spark.y = baseY + dy;
                                spark.baseY = spark.y;
                                spark.initStats(player.level);
                            }
                            Game.playSound(8, 0);
                        }
                        break;
                    }
                    // Other actions hit every other tick, play sound 2 on tick 1 and end with
                    // their animation.
                    if (stateTicks % 2 == 0) {
                        hitList.clear();
                    }
                    if (stateTicks == 1) {
                        Game.playSound(2, 0);
                        break;
                    }
                    if (animEnded) {
                        remove();
                    }
                    break;
                // Kind 61 with action 1 spins two rings of five parts, 72 degrees apart. The outer
                // ring comes every third tick at radius 50 + 4t, turning 7 degrees per 3 ticks;
                // the inner ring comes one tick earlier at 1 + 4t + t/2 and turns the other way.
                // After tick 22 the actor fires five shots in an X pattern 44 px wide and removes
                // itself.
                case 61:
                    if (stateTicks == 0) {
                        hitStopLength = 1;
                    }
                    if (getAction() == 1) {
                        if (stateTicks > 22) {
                            spawnShot(player, x, y);
                            spawnShot(player, x + 44, y + 44);
                            spawnShot(player, x - 44, y + 44);
                            spawnShot(player, x + 44, y - 44);
                            spawnShot(player, x - 44, y - 44);
                            Game.playSound(8, 2);
                            remove();
                            break;
                        }
                        if (stateTicks % 3 == 0) {
                            int radius = 50 + (stateTicks << 2);
                            for (int part = 0; part < 5; part++) {
                                int dx = Game.sinTable(part * 72 + stateTicks / 3 * 7) * radius >> 14;
                                int dy = Game.cosTable(part * 72 + stateTicks / 3 * 7) * radius >> 14;
                                Actor spark = Game.spawnActor(61, 0, true, player);
                                spark.x = x + dx;
                                spark.y = baseY + dy;
                                spark.baseY = spark.y;
                                spark.initStats(player.level);
                            }
                            Game.playSound(8, 0);
                        }
                        if (stateTicks % 3 == 2) {
                            int radius = 1 + ((stateTicks << 2) + (stateTicks >> 1));
                            for (int part = 0; part < 5; part++) {
                                int dx = Game.sinTable(part * 72 - 20 - stateTicks / 3 * 7) * radius >> 14;
                                int dy = Game.cosTable(part * 72 - 20 - stateTicks / 3 * 7) * radius >> 14;
                                Actor spark = Game.spawnActor(61, 0, true, player);
                                spark.x = x + dx;
                                spark.y = baseY + dy;
                                spark.baseY = spark.y;
                                spark.initStats(player.level);
                            }
                            Game.playSound(8, 0);
                        }
                        break;
                    }
                    if (stateTicks % 2 == 0) {
                        hitList.clear();
                    }
                    if (stateTicks == 1) {
                        Game.playSound(2, 0);
                        break;
                    }
                    if (animEnded) {
                        remove();
                    }
                    break;
                case 62:
                    followParentTop();
                    break;
                // Kinds 63 to 65 travel straight, speeding up by 2 px per tick in the facing
                // direction and moving x themselves without applyPhysics. Action 0 leads into
                // action 1. When action 1's animation ends after 10 ticks, or more than 10 px off
                // screen, it turns into action 2, which removes the actor when it ends.
                case 63:
                case 64:
                case 65:
                    if (stateTicks == 0) {
                        hitStopLength = 1;
                    }
                    if (stateTicks % 2 == 0) {
                        hitList.clear();
                    }
                    x += velX;
                    if (hasFlag(1)) {
                        velX -= 2;
                    } else {
                        velX += 2;
                    }
                    if (animEnded) {
                        if (getAction() == 0) {
                            playAction(1, true);
                            stateTicks = 0;
                        } else if (getAction() == 1 && (stateTicks >= 10 || x < Game.cameraX() - 10
                                || x > Game.cameraX() + Game.viewWidth() + 10)) {
                            playAction(2, true);
                        }
                        if (getAction() == 2 && animEnded) {
                            remove();
                        }
                    }
                    break;
                case 67:
                    followParentBuff();
                    break;
                // Kind 68, a bubble from script command 74, resumes the waiting script when its
                // animation ends and then removes itself.
                case 68:
                    if (animEnded) {
                        if (notifyActorId != -1) {
                            Game.actorsById[notifyActorId].resumeScript();
                            notifyActorId = -1;
                        }
                        remove();
                    }
                    break;
                default:
                    break;
            }
            stateTicks++;
        }
    }

    /**
     * Negative indexes are ignored, so an actor whose scriptIndex stayed -1 never starts a script.
     */
    private void startScript(int index) {
        if (index < 0) {
            return;
        }
        scriptRunning = true;
        scriptIndex = index;
        scriptStep = 0;
        scriptWaiting = false;
    }

    /**
     * Called by dialogs and other actors to continue after a waiting command. The last entry of
     * each script is not run as a command: reaching length - 1 ends the script.
     */
    public final void resumeScript() {
        scriptWaiting = false;
        scriptStep++;
        if (scriptStep < Game.scripts[scriptIndex].length - 1) {
            return;
        }
        endScript();
    }

    /**
     * Returns to the caller frame pushed by command 10, at the step after the call, or else stops
     * the script. Stopping sets scriptWaiting, which stays set until the next startScript.
     */
    private void endScript() {
        if (!scriptStack.empty()) {
            int[] frame = (int[]) scriptStack.pop();
            startScript(frame[0]);
            scriptStep = frame[1];
            return;
        }
        scriptRunning = false;
        scriptWaiting = true;
    }

    /**
     * Schedules the actor's script. Kind 0 actors restart their script whenever it has ended and
     * they are not frozen. Other actors start it when the player's position enters their trigger
     * box, and not again until the player has left. An active script runs one command per tick,
     * plus any chain run by nextCommand, and pauses while the screen is busy.
     */
    private void updateScript() {
        if (!scriptRunning) {
            if (kind == 0) {
                if (!hasFlag(8) && !scriptRunning) {
                    startScript(scriptIndex);
                }
            } else if (contains(player.x, player.baseY, worldTriggerBox()) && !triggerInside) {
                triggerInside = true;
                startScript(scriptIndex);
            } else if (triggerInside && !contains(player.x, player.baseY, worldTriggerBox())) {
                triggerInside = false;
            }
        }
        if (!scriptRunning) {
            return;
        }
        if (Game.screen().busy) {
            return;
        }
        runCommand(Game.scripts[scriptIndex][scriptStep]);
    }

    /**
     * Runs one command. Commands that break fall through to nextCommand, which runs the following
     * command at once. Commands that return either wait with scriptWaiting set or have already
     * advanced themselves; an unknown code also returns, so the same step is retried on the next
     * tick.
     */
    private void runCommand(short[] cmd) {
        if (scriptWaiting) {
            return;
        }
        switch (cmd[0]) {
            case -1:
                nextCommand();
                return;
            // Delay: scriptDelay is compared before it is raised, so with cmd[1] = 3 the command
            // passes on its fourth tick and resets the counter.
            case 0:
                if (scriptDelay++ >= cmd[1]) {
                    scriptDelay = 0;
                    break;
                }
                return;
            // With cmd[2] = 1, waits for key bit cmd[1] to be pressed. Otherwise it releases that
            // key and continues.
            case 1:
                if (cmd[2] == 1) {
                    if (Game.isKeyPressed(1 << cmd[1])) {
                        break;
                    }
                    return;
                }
                Game.releaseKey(1 << cmd[1]);
                break;
            // Variable update: cmd[3] = 0 uses the constant cmd[4], and cmd[3] = 1 uses the
            // variable cmd[5].
            case 2:
                {
                    short var = cmd[1];
                    short op = cmd[2];
                    switch (cmd[3]) {
                        case 0:
                            Game.scriptVars[var] = compute(Game.scriptVars[var], op, cmd[4]);
                            break;
                        case 1:
                            Game.scriptVars[var] = compute(Game.scriptVars[var], op, Game.scriptVars[cmd[5]]);
                            break;
                        default:
                            break;
                    }
                    nextCommand();
                    return;
                }
            // Conditional: on success the script continues, and on failure it jumps to the index
            // in the last element. Jumps set scriptStep and then break, so nextCommand runs the
            // command after the target index; commands 4, 7 and 8 work the same way.
            case 3:
                {
                    boolean passed = false;
                    short var = cmd[1];
                    short op = cmd[2];
                    switch (cmd[3]) {
                        case 0:
                            passed = compare(Game.scriptVars[var], op, cmd[4]);
                            break;
                        case 1:
                            passed = compare(Game.scriptVars[var], op, Game.scriptVars[cmd[5]]);
                            break;
                        default:
                            break;
                    }
                    if (passed) {
                        break;
                    }
                    scriptStep = cmd[cmd.length - 1];
                    break;
                }
            case 4:
                scriptStep = cmd[1];
                break;
            case 5:
                nextCommand();
                return;
            case 6:
                nextCommand();
                return;
            case 7:
                scriptStep = cmd[1];
                break;
            case 8:
                scriptStep = cmd[1];
                break;
            case 9:
                endScript();
                return;
            // Calls the script whose id is cmd[1], pushing the step after this one as the return
            // point for endScript.
            case 10:
                for (int i = 0; i < Game.scriptIds.length; i++) {
                    if (Game.scriptIds[i] == cmd[1]) {
                        scriptStack.push(new int[]{scriptIndex, scriptStep + 1});
                        scriptIndex = i;
                        break;
                    }
                }
                if (scriptIndex >= 0) {
                    startScript(scriptIndex);
                    return;
                }
                return;
            // Dialog and menu commands set scriptWaiting and return. The UI they open receives
            // this actor for continuing the script when it closes.
            case 11:
                Game.showDialog(Game.screen(), cmd[1] == -1 ? null : Game.texts[cmd[1]], Game.texts[cmd[2]], cmd[3],
                        cmd[4] == 1, this, null);
                scriptWaiting = true;
                return;
            case 12:
                scriptWaiting = true;
                Game.showInput(Game.screen(), this, null);
                return;
            case 13:
                scriptWaiting = true;
                Game.showMessageBox(Game.screen(), "\u63d0\u793a", "\u786e\u8ba4\u5417?", cmd[1], 0, false, this, null);
                return;
            case 14:
                scriptWaiting = true;
                Game.screen().menu.open(1, this);
                return;
            // Choice labels come from cmd[1] up to the element before the last, skipping -1
            // entries; cmd[7] is passed to showChoice.
            case 15:
                {
                    scriptWaiting = true;
                    Timers options = new Timers();
                    for (int i = 1; i < cmd.length - 1; i++) {
                        if (cmd[i] != -1) {
                            options.add(Game.texts[cmd[i]]);
                        }
                    }
                    String[] labels = new String[options.count];
                    options.copyInto(labels);
                    Game.showChoice(Game.screen(), labels, cmd[7], this);
                    return;
                }
            // NPC dialog lines come from cmd[4] to cmd[13]. A -1 leaves a null line, so the
            // positions stay fixed.
            case 17:
                {
                    scriptWaiting = true;
                    Game.dialogOpen = true;
                    String[] lines = new String[10];
                    int line = 0;
                    int i = 4;
                    while (i <= 13) {
                        if (cmd[i] != -1) {
                            lines[line] = Game.texts[cmd[i]];
                        }
                        i++;
                        line++;
                    }
                    Game.showNpcDialog(Game.screen(), cmd[1], this, null, cmd[2], Game.texts[cmd[3]], lines, cmd[14] == 1);
                    return;
                }
            case 18:
                {
                    Quest quest = Game.quests[cmd[1]];
                    short reward = cmd[2];
                    Game.acceptQuest(quest);
                    Game.showQuest(Game.screen(), "\u63a5\u53d7\u4efb\u52a1", quest, 2, -1, null, null, reward, this, null);
                    scriptWaiting = true;
                    return;
                }
            case 19:
                {
                    Quest quest = Game.quests[cmd[1]];
                    quest.reported = true;
                    quest.completed = true;
                    Game.completeQuest(quest);
                    Game.showQuest(Game.screen(), "\u4efb\u52a1\u5b8c\u6210", quest, 2, -1, null, null, 0, this, null);
                    scriptWaiting = true;
                    return;
                }
            // The shop gets 39 goods copied from cmd[3] to cmd[41].
            case 20:
                {
                    scriptWaiting = true;
                    short[] goods = new short[39];
                    for (int i = 0; i < goods.length; i++) {
                        goods[i] = cmd[i + 3];
                    }
                    Game.showShop(Game.screen(), cmd[1] == 0, cmd[2], goods, this, null);
                    return;
                }
            case 21:
                Game.screen().changeScreen(21, 7, null);
                break;
            case 22:
                Game.playMusic(cmd[1]);
                break;
            case 23:
                scriptWaiting = true;
                Game.showTrade(Game.screen(), this, null);
                return;
            // Talk: an optional portrait actor of kind cmd[1] and lines cmd[2] to cmd[9] without
            // the -1 entries, padded with an empty line before and after.
            case 24:
                {
                    scriptWaiting = true;
                    Actor portrait;
                    if (cmd[1] != -1) {
                        portrait = new Actor().initWith(-1, cmd[1], 0);
                    } else {
                        portrait = null;
                    }
                    Timers lines = new Timers();
                    lines.add("");
                    for (int i = 2; i <= 9; i++) {
                        if (cmd[i] != -1) {
                            lines.add(Game.texts[cmd[i]]);
                        }
                    }
                    lines.add("");
                    String[] text = new String[lines.count];
                    lines.copyInto(text);
                    Game.showTalk(Game.screen(), text, portrait, cmd[14], cmd[13] == 1, this, null);
                    return;
                }
            case 25:
                scriptWaiting = true;
                Game.showNotice(Game.screen(), Game.texts[cmd[1]], cmd[2], cmd[3], this, null);
                return;
            case 26:
                if (Game.screen().currentDialog() != null) {
                    Game.screen().currentDialog().close();
                }
                nextCommand();
                return;
            // Looks up a quest for cmd[1] and stores its id, or -1, in variable cmd[2]. With
            // cmd[3] = 1, a found quest also opens a dialog with lines cmd[6] to cmd[15] and
            // waits; in every other case the script continues.
            case 27:
                {
                    Game.scriptVars[cmd[2]] = -1;
                    Quest quest = Game.questFor(cmd[1]);
                    if (quest != null) {
                        scriptWaiting = true;
                        Game.scriptVars[cmd[2]] = (short) quest.id;
                        if (cmd[3] == 1) {
                            String[] lines = new String[10];
                            int line = 0;
                            int i = 6;
                            while (i <= 15) {
                                if (cmd[i] != -1) {
                                    lines[line] = Game.texts[cmd[i]];
                                }
                                i++;
                                line++;
                            }
                            Game.showQuest(Game.screen(), "\u4efb\u52a1\u5b8c\u6210", quest, 1, cmd[4], Game.texts[cmd[5]],
                                    lines, cmd[1], this, null);
                            return;
                        }
                        nextCommand();
                        return;
                    }
                    nextCommand();
                    return;
                }
            case 28:
                {
                    Game.scriptVars[cmd[2]] = -1;
                    Quest quest = Game.quests[cmd[1]];
                    if (quest.completed) {
                        Game.scriptVars[cmd[2]] = (short) quest.id;
                    }
                    nextCommand();
                    return;
                }
            case 29:
                {
                    Game.scriptVars[cmd[1]] = -1;
                    Quest quest = Game.currentQuest();
                    if (quest != null) {
                        Game.scriptVars[cmd[1]] = (short) quest.id;
                    }
                    nextCommand();
                    return;
                }
            // The quest id comes from variable cmd[1], or from variable cmd[2] when the first is
            // -1. The flag is set when variable cmd[3] is 1.
            case 30:
                {
                    short questId = Game.scriptVars[cmd[1]];
                    if (questId == -1) {
                        questId = Game.scriptVars[cmd[2]];
                    }
                    Game.quests[questId].reported = Game.scriptVars[cmd[3]] == 1;
                    break;
                }
            case 31:
                {
                    short questId = Game.scriptVars[cmd[1]];
                    if (questId == -1) {
                        questId = Game.scriptVars[cmd[2]];
                    }
                    Game.quests[questId].visible = Game.scriptVars[cmd[3]] == 1;
                    break;
                }
            // Freezes actor cmd[1]. A non-player actor without template flag 4 gets flag 8. The
            // player and flag-4 actors are stunned instead, and also get flag 8 only when cmd[2]
            // is 1. Either way the actor is put on its base line and queued to idle.
            case 32:
                {
                    Actor actor = Game.actorsById[cmd[1]];
                    if (actor != player && (actor.template.flags & 4) == 0) {
                        actor.setFlag(8, true);
                    } else {
                        if (cmd[2] == 1) {
                            actor.setFlag(8, true);
                        }
                        actor.stunned = true;
                    }
                    actor.y = actor.baseY;
                    actor.setState((byte) 0);
                    break;
                }
            // Unfreezes, undoing command 32 for the same two groups.
            case 33:
                {
                    Actor actor = Game.actorsById[cmd[1]];
                    if (actor != player && (actor.template.flags & 4) == 0) {
                        actor.stateFlags &= ~8;
                    } else {
                        actor.stunned = false;
                        actor.setFlag(8, false);
                    }
                    nextCommand();
                    return;
                }
            case 34:
                Game.actorsById[cmd[1]].setAnimation(cmd[2], true, true);
                break;
            case 35:
                {
                    Actor actor = Game.actorsById[cmd[1]];
                    actor.x = cmd[2];
                    actor.y = cmd[3];
                    actor.baseY = actor.y;
                    break;
                }
            case 36:
                Game.actorsById[cmd[1]].setFlag(1 << cmd[2], cmd[3] == 1);
                break;
            // Spawns kind cmd[2] at cmd[3], cmd[4], parented to actor cmd[1] unless that is -1,
            // and revives it so it is live and at full hp.
            case 37:
                {
                    Actor spawned = Game.spawnActor(cmd[2], 0, true, null);
                    if (cmd[1] != -1) {
                        spawned.parent = Game.actorsById[cmd[1]];
                    }
                    spawned.x = cmd[3];
                    spawned.y = cmd[4];
                    spawned.baseY = spawned.y;
                    spawned.revive();
                    break;
                }
            // Stores the newest actor id, Game.actorIdCount - 1, in variable 1.
            case 38:
                Game.scriptVars[1] = (short) (Game.actorIdCount - 1);
                break;
            case 39:
                {
                    Game.scriptVars[cmd[3]] = 0;
                    if (Game.actorsById[cmd[1]].hasFlag(1 << cmd[2])) {
                        Game.scriptVars[cmd[3]] = 1;
                    }
                    nextCommand();
                    return;
                }
            // Moves actor cmd[1] to cmd[4], cmd[5] at speed cmd[3] with action cmd[2]. The target
            // also becomes the actor's home point. With cmd[6] = 1, this script waits until the
            // mover arrives and resumes it.
            case 40:
                {
                    Actor actor = Game.actorsById[cmd[1]];
                    actor.targetX = cmd[4];
                    actor.targetY = cmd[5];
                    actor.spawnX = actor.targetX;
                    actor.spawnBaseY = actor.targetY;
                    actor.scriptedMove = true;
                    actor.moveSpeed = (byte) cmd[3];
                    actor.moveAction = (byte) cmd[2];
                    actor.aiTimer = 0;
                    if (cmd[6] == 1) {
                        scriptWaiting = true;
                        actor.notifyActorId = id;
                        return;
                    }
                    nextCommand();
                    return;
                }
            case 41:
                {
                    Actor actor = Game.actorsById[cmd[1]];
                    actor.revive();
                    actor.setFlag(8, cmd[2] != 1);
                    break;
                }
            case 43:
                Game.setEventValue(cmd[1], cmd[2]);
                break;
            case 44:
                Game.autoSave();
                break;
            case 45:
                Game.returnToTitle();
                return;
            case 46:
                scriptWaiting = true;
                Game.openShop(this);
                return;
            case 47:
                scriptWaiting = true;
                Game.openStorage(this);
                return;
            case 48:
                Game.cutscene = true;
                break;
            case 49:
                Game.cutscene = false;
                break;
            case 50:
                changeMap(cmd[1] == 1, cmd[2] == 1, cmd[3], cmd[4], cmd[5], cmd[6], cmd[7] == 1);
                break;
            case 51:
                Game.screen().endGame(true, false);
                break;
            case 52:
                {
                    if (cmd[2] == 0) {
                        Game.cameraTarget = Game.actorsById[cmd[1]];
                        if (Game.cameraTarget == null) {
                            Game.cameraTarget = player;
                        }
                        Game.cameraLocked = true;
                        Game.scrollCameraX(Game.cameraTarget.x, 0, 0, true);
                        Game.scrollCameraY(Game.cameraTarget.baseY, 0, 0, true);
                        Game.applyCamera();
                        break;
                    }
                    Game.cameraTarget = Game.actorsById[cmd[1]];
                    if (Game.cameraTarget == null) {
                        Game.cameraTarget = player;
                    }
                    Game.scrollCameraX(Game.cameraTarget.x, 0, 0, false);
                    Game.scrollCameraY(Game.cameraTarget.baseY, 0, 0, false);
                    Game.applyCamera();
                    break;
                }
            // Sets the last variable to 1 when every listed actor that exists is dead. If no
            // listed actor exists, both totals are 0 and the result is also 1.
            case 53:
                {
                    int deadCount = 0;
                    int total = 0;
                    Game.scriptVars[cmd[cmd.length - 1]] = 0;
                    for (int i = 1; i <= cmd.length - 2; i++) {
                        Actor actor;
                        if (cmd[i] != -1 && (actor = Game.actorsById[cmd[i]]) != null) {
                            total++;
                            if (actor.hasFlag(4)) {
                                deadCount++;
                            }
                        }
                    }
                    if (total == deadCount) {
                        Game.scriptVars[cmd[cmd.length - 1]] = 1;
                    }
                    nextCommand();
                    return;
                }
            // Sets the last variable to 1 when no actor with template flag 4 among ids 0 to
            // Game.actorIdCount is alive, meaning hp above 0 and not flagged dead.
            case 54:
                {
                    Game.scriptVars[cmd[cmd.length - 1]] = 0;
                    boolean allDefeated = true;
                    for (int i = 0; i <= Game.actorIdCount; i++) {
                        Actor actor = Game.actorsById[i];
                        if (actor != null && actor.template != null
                                && (actor.template.flags & 4) != 0 && actor.hp > 0 && !actor.hasFlag(4)) {
                            allDefeated = false;
                            break;
                        }
                    }
                    if (allDefeated) {
                        Game.scriptVars[cmd[cmd.length - 1]] = 1;
                    }
                    nextCommand();
                    return;
                }
            case 55:
                Game.setHudVisible(cmd[1] == 1);
                break;
            case 56:
                Game.lockControls();
                break;
            case 57:
                Game.unlockControls();
                break;
            case 58:
                Game.setFade(cmd[1] == 1, cmd[2] == 1);
                break;
            // Sets the last variable to 1 when the marker cell equals the goal cell.
            case 60:
                Game.scriptVars[cmd[cmd.length - 1]] = (short) (Game.markCol == Game.goalCol
                        && Game.markRow == Game.goalRow ? 1 : 0);
                break;
            case 61:
                Game.markRow = cmd[1];
                Game.markCol = cmd[2];
                break;
            case 62:
                {
                    short itemId = cmd[1];
                    Game.grantItem(itemId, cmd[2], false);
                    if (cmd[3] == 1) {
                        scriptWaiting = true;
                        Game.showMessageBox(Game.screen(), "\u5f97\u5230",
                                Game.items[itemId].name + " " + cmd[2], -1, 1, false, this, null);
                        return;
                    }
                    nextCommand();
                    return;
                }
            case 63:
                {
                    short itemId = cmd[1];
                    Game.removeItem(itemId, cmd[2]);
                    if (cmd[3] == 1) {
                        scriptWaiting = true;
                        Game.showMessageBox(Game.screen(), "\u5931\u53bb", Game.items[itemId].name, -1, 1, false, this, null);
                        return;
                    }
                    nextCommand();
                    return;
                }
            case 64:
                {
                    short value = cmd[2];
                    boolean enabled = cmd[1] == 1;
                    Game.setMapValue(value, cmd[3], enabled);
                    break;
                }
            case 65:
                Game.playSound(cmd[1], cmd[2]);
                break;
            case 66:
                player.queueState((byte) cmd[1], cmd[2] == 1);
                break;
            case 67:
                Game.actorsById[cmd[1]].queueState((byte) cmd[2], cmd[3] == 1);
                break;
            // Queues a state on the actor whose id is the element of cmd at the index held in
            // variable 1.
            case 68:
                Game.actorsById[cmd[Game.scriptVars[1]]].queueState((byte) cmd[2], cmd[3] == 1);
                break;
            case 69:
                Game.unlock(2048, Game.skills[cmd[1]]);
                break;
            // Stores actor cmd[1]'s hp as a percentage of its maxHp, so 45 of 150 gives 30.
            case 70:
                {
                    Actor actor = Game.actorsById[cmd[1]];
                    Game.scriptVars[cmd[2]] = (short) (actor.hp * 100 / actor.maxHp);
                    break;
                }
            case 71:
                Game.equip(Game.items[cmd[1]]);
                break;
            case 72:
                Game.unequip(Game.equipment[cmd[1]]);
                break;
            // Waits on screen flag 1 the first time, registering this actor in Game.waitingActor.
            // Once the flag is set, the command continues at once.
            case 73:
                if (!Game.screen().hasFlag(1)) {
                    Game.screen().setFlag(1);
                    Game.waitingActor = this;
                    scriptWaiting = true;
                    return;
                }
                nextCommand();
                return;
            case 74:
                {
                    Actor anchor = Game.actorsById[cmd[1]];
                    short action = cmd[2];
                    if (action == -1) {
                        action = 0;
                    }
                    Actor bubble = Game.spawnActor(68, action, true, this);
                    bubble.x = anchor.x;
                    bubble.y = anchor.baseY - 35;
                    bubble.baseY = bubble.y;
                    bubble.setFlag(1, false);
                    // With cmd[3] = 1, the bubble (kind 68) resumes this script when its animation
                    // ends.
                    if (cmd[3] == 1) {
                        scriptWaiting = true;
                        bubble.notifyActorId = id;
                        return;
                    }
                    nextCommand();
                    return;
                }
            // Shows a dialog with Game.portraitActor playing action cmd[6], and marks actor cmd[5]
            // as focusedActor.
            case 75:
                {
                    Actor speaker = Game.actorsById[cmd[5]];
                    short action = cmd[6];
                    Game.portraitActor.setAnimation(action, true, true);
                    focusedActor = speaker;
                    Game.showDialog(Game.screen(), cmd[1] == -1 ? null : Game.texts[cmd[1]], Game.texts[cmd[2]], cmd[3],
                            cmd[4] == 1, this, null);
                    scriptWaiting = true;
                    return;
                }
            case 76:
                Game.actorsById[cmd[3]].spawnLinked(cmd[1], cmd[2], cmd[4]);
                break;
            case 77:
                break;
            case 78:
                Game.tutorialMode = false;
                break;
            case 79:
                {
                    if (cmd[1] == 1) {
                        Game.hintEnabled = false;
                    }
                    break;
                }
            // Codes with no case, such as 16, 42 and 59, return without advancing, so the script
            // stays on that step.
            default:
                return;
        }
        nextCommand();
    }

    /**
     * Advances and runs the next command in the same call, so a chain of non-waiting commands runs
     * within one tick through nested calls. Reaching the last entry ends the script instead.
     */
    public final void nextCommand() {
        scriptWaiting = false;
        scriptStep++;
        if (scriptStep < Game.scripts[scriptIndex].length - 1) {
            runCommand(Game.scripts[scriptIndex][scriptStep]);
            return;
        }
        endScript();
    }

    /**
     * Script comparisons: op 0 is <, 1 <=, 2 >, 3 >=, 4 == and 5 !=; any other op gives false.
     */
    private static boolean compare(int value, int op, int operand) {
        switch (op) {
            case 0:
                if (value < operand) {
                    return true;
                }
                return false;
            case 1:
                if (value <= operand) {
                    return true;
                }
                return false;
            case 2:
                if (value > operand) {
                    return true;
                }
                return false;
            case 3:
                if (value >= operand) {
                    return true;
                }
                return false;
            case 4:
                if (value == operand) {
                    return true;
                }
                return false;
            case 5:
                if (value != operand) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Script arithmetic on shorts: op 0 assigns, 1 and 6 add, 2 subtracts, 3 multiplies, 4 divides
     * and 5 takes the remainder. Op 7 is the absolute value of the operand, 8 to 10 are and, or
     * and xor, 11 is the bitwise not of the operand, and 12 and 13 are shifts. Division or
     * remainder by zero throws ArithmeticException.
     */
    private static short compute(int value, int op, int operand) {
        int result = value;
        switch (op) {
            case 0:
                result = operand;
                break;
            case 1:
                result = value + operand;
                break;
            case 2:
                result = value - operand;
                break;
            case 3:
                result = value * operand;
                break;
            case 4:
                result = value / operand;
                break;
            case 5:
                result = value % operand;
                break;
            case 6:
                result = value + operand;
                break;
            case 7:
                result = Math.abs(operand);
                break;
            case 8:
                result = value & operand;
                break;
            case 9:
                result = value | operand;
                break;
            case 10:
                result = value ^ operand;
                break;
            case 11:
                result = ~operand;
                break;
            case 12:
                result = value << operand;
                break;
            case 13:
                result = value >> operand;
                break;
            default:
                break;
        }
        // Results above 32767 throw NumberFormatException; results below -32768 are not checked
        // and wrap in the cast.
        if (result > 32767) {
            throw new NumberFormatException("script");
        }
        return (short) result;
    }

    /**
     * Draws at the world position minus the camera plus the screen offset. Nothing is drawn when
     * bit 16 or 64 is set or the template has flag 1. Kind 2 draws nothing here, and sparks and
     * players draw without a shadow.
     */
    public final void paint(Graphics graphics) {
        if (!hasFlag(80) && (template.flags & 1) == 0) {
            int screenX = x - Game.cameraX() + Game.screenOffsetX;
            int screenY = y - Game.cameraY() + Game.screenOffsetY;
            switch (kind) {
                case 1:
                    draw(graphics, screenX, screenY, hasFlag(1), false);
                    return;
                case 2:
                    return;
                case 26:
                case 27:
                case 28:
                    draw(graphics, screenX, screenY, hasFlag(1), false);
                    return;
                default:
                    // shadow below airborne actors
                    if (y != baseY || state == 16 || state == 15) {
                        graphics.setColor(0x48475a);
                        // The shadow's height comes from baseY, so it stays on the ground under a
                        // jumping actor; states 15 and 16 also show it.
                        graphics.fillRoundRect(screenX - 12, baseY - Game.cameraY() + Game.screenOffsetY - 5, 24, 5, 8, 8);
                    }
                    draw(graphics, screenX, screenY, hasFlag(1), false);
                    break;
            }
        }
    }

    /**
     * A shot is a kind 58 actor at the given position with the owner's level.
     */
    private static void spawnShot(Actor owner, int x, int baseY) {
        Actor shot = Game.spawnActor(58, 0, true, owner);
        shot.x = x;
        shot.baseY = baseY;
        shot.y = baseY;
        shot.initStats(owner.level);
    }

    private void updateEffect() {
        if (animEnded) {
            remove();
        }
    }

    /**
     * Returns an index into Game.items from the drop table, or -1 for no drop. A roll of 0 to 99
     * indexes dropRolls: 0 to 59 give entry 0, 78 gives entry 4, and 79 to 99 give nothing.
     */
    private int rollDrop() {
        if (dropTable == null) {
            return -1;
        }
        int i = 0;
        int count = 0;
        int tier = 0;
        if (dropRolls == null) {
            dropRolls = new byte[100];
            while (i < 100) {
                dropRolls[i] = (byte) tier;
                i++;
                count++;
                if (tier == -1 || count < DROP_WEIGHTS[tier]) {
                    continue;
                }
                tier++;
                if (tier >= DROP_WEIGHTS.length) {
                    tier = -1;
                }
                count = 0;
            }
        }
        byte rolled = dropRolls[Game.randInt(0, 99)];
        return rolled != -1 && rolled != Integer.MAX_VALUE ? dropTable[rolled] : rolled;
    }

    /**
     * Spawns a kind 7 pickup at the source, with the item's icon as its action and the item index
     * in hp; for icon 9, mp holds a money amount drawn between entries 6 and 7. It gets a 20 by 20
     * px trigger box and is moved inside the side walls.
     */
    private static void dropLoot(Actor source) {
        int drop = source.rollDrop();
        if (drop < 0) {
            return;
        }
        Actor item;
        // This branch picks a random entry among the items in the range given by table entries 4
        // and 5.
        if (drop == Integer.MAX_VALUE) {
            DropEntry[] entries = Game.itemsInRange(Game.items, source.dropTable[4], source.dropTable[5]);
            int pick = Game.randInt(0, entries.length - 1);
            item = Game.spawnActor(7, entries[pick].icon, false, source);
            item.template.flags = 0;
            item.hp = entries[pick].index;
        } else {
            item = Game.spawnActor(7, Game.items[drop].icon, false, source);
            item.template.flags = 0;
            item.hp = drop;
            if (Game.items[drop].icon == 9) {
                item.mp = Game.randInt(source.dropTable[6], source.dropTable[7]);
            }
        }
        item.parent = source;
        item.copyPosition(source);
        item.state = 0;
        item.onSpawn();
        item.triggerOffset = new short[]{-10, -10, 10, 10};
        item.template.flags = 0;
        if (isLeftBlocked(item.x)) {
            item.x = Game.leftWall + 10;
            return;
        }
        if (isRightBlocked(item.x)) {
            item.x = Game.rightWall - 10;
        }
    }

    /**
     * Pickup life cycle: state 0 pops the item up, 1 waits for it to land, 2 waits for the player,
     * and 4 removes it. The state is set directly rather than through setState, which queues only
     * when actionTable is non-null. With jumpVel -20 and gravity 3, y moves by -17, -14, -11, -8,
     * -5 and -2, peaking 57 px up before falling back.
     */
    private void updateItem() {
        switch (state) {
            case 0:
                jumpVel = -20;
                gravity = 3;
                state = 1;
                break;
            case 1:
                if (y >= baseY && jumpVel > 0) {
                    stopFalling();
                    state = 2;
                }
                break;
            case 2:
                {
                    // The pickup box is widened by 20 px on the left and top and by 40 px on the
                    // right and bottom; with the ±10 offset it spans -30 to +50 around the item.
                    // This edits the scratch triggerBox, which worldTriggerBox rebuilds on the
                    // next call.
                    short[] box = worldTriggerBox();
                    box[0] -= 20;
                    box[1] -= 20;
                    box[2] += 40;
                    box[3] += 40;
                    if (contains(player.x, player.y, box)) {
                        // Action 9 pickups add mp as money. Other pickups try to grant item hp and
                        // show a different message when the grant fails.
                        if (getAction() == 9) {
                            Game.addMoney(mp);
                            Game.screen().showMessage("\u5f97\u5230" + mp + "\u91d1", false, true);
                        } else if (Game.grantItem(hp, 1, false)) {
                            Game.screen().showMessage("\u5f97\u5230" + Game.items[hp].name, false, true);
                        } else {
                            Game.screen().showMessage(Game.items[hp].name + "\u8fc7\u591a", false, true);
                        }
                        state = 4;
                        break;
                    }
                    if (stateTicks > 300) {
                        stateTicks = 0;
                    }
                    break;
                }
            case 3:
                remove();
                break;
            case 4:
                remove();
                break;
            default:
                break;
        }
        // Items move without wall or tile checks.
        velX += pushX;
        x += velX;
        jumpVel += gravity;
        y += jumpVel + velY;
        baseY += velY;
        if (y >= baseY && jumpVel > 0) {
            y = baseY;
        }
    }

    private void stopFalling() {
        gravity = 0;
        jumpVel = 0;
    }

    /**
     * Sets the dead and inactive bits (68 = 64 | 4), so updateActor and paint skip the actor from
     * then on.
     */
    private void remove() {
        setFlag(68, true);
    }

    private short[] worldTriggerBox() {
        triggerBox[0] = (short) (triggerOffset[0] + x);
        triggerBox[1] = (short) (triggerOffset[1] + baseY);
        triggerBox[2] = (short) (triggerOffset[2] + x);
        triggerBox[3] = (short) (triggerOffset[3] + baseY);
        return triggerBox;
    }

    /**
     * On isometric maps, x and baseY are projected through Game.project, whose result holds x in
     * the high 16 bits and y in the low 16; facing left swaps the use of offsets 2 and 3. Other
     * maps scale offsets by 4, so the 0,0 to 1,1 box of a solid template becomes 4 by 4 px.
     */
    private short[] worldSolidBox() {
        if (Game.isometric) {
            int projected = Game.project(x, baseY);
            short projectedX = (short) (projected >> 16 & 0xffff);
            short projectedY = (short) (projected & 0xffff);
            solidBox[0] = (short) (solidOffset[0] + projectedX);
            solidBox[1] = (short) (solidOffset[1] + projectedY);
            if (hasFlag(1)) {
                solidBox[2] = (short) (solidOffset[3] + projectedX);
                solidBox[3] = (short) (solidOffset[2] + projectedY);
            } else {
                solidBox[2] = (short) (solidOffset[2] + projectedX);
                solidBox[3] = (short) (solidOffset[3] + projectedY);
            }
        } else {
            solidBox[0] = (short) ((solidOffset[0] << 2) + x);
            solidBox[1] = (short) ((solidOffset[1] << 2) + baseY);
            solidBox[2] = (short) ((solidOffset[2] << 2) + x);
            solidBox[3] = (short) ((solidOffset[3] << 2) + baseY);
        }
        return solidBox;
    }

    /**
     * Uses the untouchable and hidden state of the actor it is called on, not of the boxes'
     * owners.
     */
    private boolean boxesOverlap(short[] first, short[] second) {
        return rectsOverlap(first[0], first[1], first[2], first[3], second[0], second[1], second[2], second[3]);
    }

    /**
     * Compares this actor's drawn y with the other actor's base line.
     */
    private boolean isNear(Actor other, int rangeX, int rangeY) {
        return withinRange(x, y, other.x, other.baseY, rangeX, rangeY);
    }

    private static boolean withinRange(int x1, int y1, int x2, int y2, int rangeX, int rangeY) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dy <= rangeY && dx <= rangeX) {
            return true;
        }
        return false;
    }

    /**
     * Bounds are inclusive; a null box or an untouchable actor gives false.
     */
    private boolean contains(int px, int py, short[] box) {
        if (!untouchable && box != null && px <= box[2] && py <= box[3] && px >= box[0] && py >= box[1]) {
            return true;
        }
        return false;
    }

    /**
     * Same row means base lines at most 12 px apart.
     */
    private boolean sameRow(Actor other) {
        int dy = baseY - other.baseY;
        if (dy < 0) {
            dy = -dy;
        }
        if (dy <= 12) {
            return true;
        }
        return false;
    }

    /**
     * Callers treat a result of -1 as blocked.
     */
    private static int tileAt(int px, int py) {
        if (Game.isometric) {
            return Game.tileAt(px, py, 1, true, false);
        }
        return Game.tileAt(px, py, 1, false, false);
    }

    /**
     * Copies the spawn point too, so a drop or a damage number inherits its source's home.
     */
    public final void copyPosition(Actor other) {
        x = other.x;
        baseY = other.baseY;
        y = other.y;
        spawnX = other.spawnX;
        spawnY = other.spawnY;
        spawnBaseY = other.spawnBaseY;
    }

    /**
     * Restarts only when asked or when the action changes. skipAnimTick keeps frame 0 for one
     * update. animEnded and any frame override are reset.
     */
    public final void setAnimation(int action, boolean restart, boolean loop) {
        if (restart || action != this.anim[1]) {
            this.anim[1] = action;
            this.anim[3] = 0;
            this.anim[2] = 0;
            this.anim[0] = template.frameId(this.anim[1], this.anim[2]);
            animEnded = false;
            frameOverride = -1;
            this.animLoop = loop;
            skipAnimTick = true;
        }
    }

    /**
     * animEnded holds what template.advance returned. Update handlers test it to leave one-shot
     * states.
     */
    public final void updateAnimation() {
        if (skipAnimTick) {
            skipAnimTick = false;
            return;
        }
        animEnded = template.advance(anim, animLoop);
    }

    /**
     * frameOverride, when set, replaces the animation frame.
     */
    public final void draw(Graphics graphics, int px, int py, boolean flip, boolean overlay) {
        if (!hidden) {
            drawFrame(graphics, px, py, frameOverride != -1 ? frameOverride : anim[0], flip, overlay);
        }
    }

    /**
     * Draws action, restarting it only if a different action was playing. For a non-zero angle,
     * Game.offsetFor returns a packed offset: px loses the high half, whose sign the arithmetic
     * shift keeps, and py loses the low 16 bits. The motion byte at index 1 of the action row is
     * passed as unsigned.
     */
    public final void drawAction(Graphics graphics, int px, int py, int action, int angle, boolean flip, boolean overlay) {
        setAnimation(action, false, true);
        if (angle != 0) {
            int offset = Game.offsetFor(angle, 0, template.motions[1 + action * 5] & 0xff, 1);
            px -= (offset & ~0xffff) >> 16;
            py -= offset & 0xffff;
        }
        draw(graphics, px, py, flip, overlay);
    }

    public final void drawFrame(Graphics graphics, int px, int py, int frame, boolean flip, boolean overlay) {
        if (!hidden) {
            template.draw(graphics, this, px, py, frame, flip, overlay);
        }
    }

    public final int getAction() {
        return anim[1];
    }

    private int getFrame() {
        return anim[2];
    }

    private int bodyOffset(int index, boolean flip) {
        return template.bodyValue(anim[0], index, flip);
    }

    /**
     * Attack and body boxes are built on y, so they rise with a jump, and flip mirrors the frame's
     * box.
     */
    private short[] computeAttackBox(boolean flip) {
        int frame = anim[0];
        attackBox[0] = (short) (template.attackValue(frame, 0, flip) + x);
        attackBox[1] = (short) (template.attackValue(frame, 1, flip) + y);
        attackBox[2] = (short) (template.attackValue(frame, 2, flip) + x);
        attackBox[3] = (short) (template.attackValue(frame, 3, flip) + y);
        return attackBox;
    }

    private short[] computeBodyBox(boolean flip) {
        int frame = anim[0];
        bodyBox[0] = (short) (template.bodyValue(frame, 0, flip) + x);
        bodyBox[1] = (short) (template.bodyValue(frame, 1, flip) + y);
        bodyBox[2] = (short) (template.bodyValue(frame, 2, flip) + x);
        bodyBox[3] = (short) (template.bodyValue(frame, 3, flip) + y);
        return bodyBox;
    }

    /**
     * A box whose left equals its right and whose top equals its bottom counts as empty and
     * overlaps nothing. Edges must cross strictly, so boxes that only touch do not overlap.
     */
    private boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2,
            int bottom2) {
        if (!untouchable && !hidden) {
            if (left1 == right1 && top1 == bottom1 || left2 == right2 && top2 == bottom2) {
                return false;
            }
            if (left2 < right1 && top2 < bottom1 && right2 > left1 && bottom2 > top1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Takes position, width and height with inclusive edges, so rectangles that only touch still
     * intersect.
     */
    public static boolean rectsIntersect(int x1, int y1, int width1, int height1, int x2, int y2, int width2,
            int height2) {
        if (y2 + height2 >= y1 && y2 <= y1 + height1 && x2 + width2 >= x1 && x2 <= x1 + width1) {
            return true;
        }
        return false;
    }

    /**
     * Zeroes the animation state without looking up a frame.
     */
    private void clearAnimation() {
        anim[0] = 0;
        anim[1] = 0;
        anim[2] = 0;
        anim[3] = 0;
        skipAnimTick = false;
    }

    /**
     * Allocates count entries of three ints each. The linked actor gets the same array reference,
     * so each sees the other's writes.
     */
    private void spawnLinked(int unusedArg, int count, int linkedKind) {
        linkedData = new int[count * 3];
        Actor linked = Game.spawnActor(linkedKind, 0, true, this);
        linked.linkedData = linkedData;
    }

    /**
     * Sets velocities that cover the distance in steps = approxDist / speed ticks and returns
     * false. When steps is 0, meaning the target is within one step, it returns true without
     * touching them.
     */
    private boolean moveToward(int tx, int ty, int speed) {
        int steps = Geometry.approxDist(Math.abs(tx - x), Math.abs(ty - baseY)) / speed;
        if (steps > 0) {
            velX = (short) ((tx - x) / steps);
            velY = (short) ((ty - baseY) / steps);
            return false;
        }
        return true;
    }

    /**
     * Works like moveToward but measures from y and steers jumpVel, so the actor is lifted toward
     * ty.
     */
    private boolean jumpToward(int tx, int ty, int speed) {
        int steps = Geometry.approxDist(Math.abs(tx - x), Math.abs(ty - y)) / speed;
        if (steps > 0) {
            velX = (short) ((tx - x) / steps);
            jumpVel = (short) ((ty - y) / steps);
            return false;
        }
        return true;
    }
}
