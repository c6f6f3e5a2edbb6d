/**
 * One figure on a map: the lead at index 0 of a scene's actors, NPCs after it.
 */
public class Actor
{
	/** Feet position on screen, x and y. */
	short[] pos = new short[2];
	int direction;
	int action;
	int frame;
	int pose;
	int npcType;
	/** Line chatId % 40 of /data/quest_com_chat_(chatId / 40).txt; -1 or -2 for none. */
	int chatId = -1;
	/**
	 * First quest id this NPC gives; collectQuests lists questCount consecutive ids from it.
	 */
	int questLink = -1;
	int questCount;
	String name = "";
}
