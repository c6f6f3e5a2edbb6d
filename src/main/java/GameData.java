import java.util.Vector;

/**
 * Static state shared across screens; TitleScreen seeds the inventory and equipment when a
 * new game starts.
 */
public class GameData {
	static short townId = 0;
	static short regionId = 14;
	static short respawnPoint = 117;
	static short lastRow = 0;
	static short prologueDone = 0;
	static short rowCount = 0;
	static short colCount = 0;
	static short emptyMarker = -1;
	static short pauseFlag = 0;
	static int[] stats = {5, 5, 5, 5, 5, 5, 0, 0, 0, 0, 0, 0, -1};
	static int[] hp = {50, 50};
	static int[] mp = {40, 40};
	static int gold = 0;
	static int level = 1;
	static int noneIndex = -1;
	static int[] rangeBounds = {0, 100};
	static int[] rangeSteps = {0, 10};
	static short[] equipment;
	static short bagPages = 3;
	static boolean soundOn = false;
	static boolean musicOn = false;
	static boolean pausedFlag = false;
	static boolean resetFlag = false;
	static boolean debugFlag = false;
	static boolean loadedFlag = false;
	static boolean finishedFlag = false;
	static boolean activeFlag = false;
	/**
	 * The four vectors are filled in step with one another, one element per vector for each bag row,
	 * so they share indices.
	 */
	static Vector[] inventory = {new Vector(), new Vector(), new Vector(), new Vector()};
	static int markerIndex = -1;
	static String encodedLabel = "\u7c73\u4e3d\u5a05\u5a1c";
	static String[] labelNames;
	static int maxDistance = 9999999;
	static int invalidIndex = -1;
	static int nearbyNpc = -1;
	static Vector quests;
	static short[] shortTableA;
	static short[] questStates;
	static short[] shortTableC;
	static short[][] questItems;
	static short[] flags;
	static short[] npcIds;
	static short[] npcCounts;
	static short[] shortTableG;
	static short[] shortTableH;
	static short[][] npcData;
	static short[][] shortGridC;
	static short[] shortTableI;
	static short[] shortTableJ;
	static short[][] shortGridD;
	static short[] sentinelPair;
	/** Rank of the current map (MainCanvas.getStageRank): 1 a village, 0 and 2 the field scene. */
	static short mapRank = 0;
	static boolean onVoyage = false;
	static boolean encounterPending = false;
	/** First frame of the lead's sprite sheet; each direction has three. */
	static int spriteBase = 0;

	static
	{
		quests = new Vector();
		// Holds a pair of -1 values, the same value the other fields here use for "unset".
		sentinelPair = new short[]{-1, -1};
	}

}
