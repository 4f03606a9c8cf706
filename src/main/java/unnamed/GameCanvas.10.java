package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	public static Font font = ((unnamed.GameCanvas) null).defaultFont;

	public static final int fontHeight;

	public static Item[] quickSlots;
	public int frameCount;

	public static final short[] shortTable;

	public static int cameraScale;
	public static int bonusB;
	public static int cameraSpeed;
	public static int defaultWait;
	public static int cooldown;
	public static boolean cameraSettled;

	public static int gold;

	public static Item equippedSkill;

	public static Vector activeSprites;
	public static Vector armorList;
	public static Vector activeRoles;

	public static Stack actionStack;

	public static boolean boughtPass;

	public static boolean boughtVip;

	// used as operation mutex
	public static boolean busy2;

	public static boolean effectActive;

	// 0 - snow, 1 - rain
	public static int effectMode;
	public static int[] effectX;
	public static int[] effectY;
	public static int[] effectSize;
	public static int effectCount;
	private static int snowCell;
	private static int snowCols;
	private static int snowRows;

	private static int[] rainX;
	private static int[] rainY;
	private static int[] rainLength;
	private static int[] rainOffset;
	private static boolean[] snowDrifting;


	/**
	 * Runs once per frame for the current effectMode. The arrays must come from an init call,
	 * because after resetSnow they are null and this throws.
	 */
	private static void updateEffects2()
	{
		switch(effectMode)
		{
		case 0: // snow
			for(int i=0; i<rainX.length; i++)
			{
				// Fall speed grows with flake length: a length of 16 falls 4 px per frame.
				rainY[i] += rainLength[i] >> 2;
				if(snowDrifting[i])
				{
					if(--rainOffset[i] <= 0)
						snowDrifting[i] = false;
				}
				else
				{
					// Drift swings between 0 and length << 2, so a flake of length 5 sways over 20
					// px.
					if(++rainOffset[i] >= (rainLength[i] << 2))
						snowDrifting[i] = true;
				}
				// A particle more than 240 px below the view top respawns above the view.
				if(rainY[i] - getViewY() > 240)
				{
					rainY[i] = -FontRenderer.random(0, snowCell * 2);
					rainLength[i] = 4 + FontRenderer.random(0, 16);
				}
			}
			break;
		case 1: // rain
			int effectIndex = 0;
			for(int i=0; i<rainX.length; i++)
			{
				rainY[i] += 16;
				rainOffset[i] -= 2;
				if(rainY[i] - getViewY() > 240)
				{
					rainOffset[i] = 0;
					rainY[i] = -FontRenderer.random(0, snowCell * 2);
					rainLength[i] = FontRenderer.random(6, 10);
				}
				// Higher indices are more likely to leave a splash.
				if(FontRenderer.random(0, rainX.length) < i)
				{
					// Only the first effectCount - 1 splash slots are ever filled.
					if(effectIndex < effectCount - 1)
					{
						// A slot still growing is not reused, but effectIndex advances past it
						// anyway.
						if(effectSize[effectIndex] == 0)
						{
						effectX[effectIndex] = rainX[i] + rainOffset[i];
						effectY[effectIndex] = rainY[i];
						rainOffset[i] = 0;
						rainY[i] = -FontRenderer.random(0, snowCell * 2);
						rainLength[i] = FontRenderer.random(6, 10);
						}
						effectIndex ++;
					}
				}
			}
			// Each splash grows one step per frame. When it reaches 4 it is cleared and its slot
			// frees up.
			for(int i=0; i<effectCount; i++)
			{
				if(effectSize[i] < 4)
					effectSize[i]++;
				else
				{
					effectX[i] = -1;
					effectSize[i] = 0;
				}
			}
			break;
		}
	}

	private static void initDenseSnow()
	{
		snowCell = 35;
		// Only this initializer sizes the splash arrays, which the rain branch indexes.
		effectX = new int[effectCount];
		effectY = new int[effectCount];
		effectSize = new int[effectCount];
		// One particle per cell of a 320x240 area: 76800 / 1225 = 62 here, and 76800 / 625 = 122
		// with a cell of 25.
		rainX = new int[(240 * 320) / (snowCell * snowCell)];
		rainY = new int[rainX.length];
		rainLength = new int[rainX.length];
		rainOffset = new int[rainX.length];
		snowDrifting = new boolean[rainX.length];
		snowCols = 320 / snowCell;
		snowRows = 240 / snowCell;
		for(int i=0; i<rainY.length; i++)
		{
			rainY[i] = (i / snowCols * snowCell) + FontRenderer.random(0, snowCell) + getViewY();
			rainX[i] = (i % snowRows * snowCell * 2) + FontRenderer.random(0, snowCell) + getViewX() - 160;
			rainLength[i] = 4 + FontRenderer.random(0, 2);
			rainOffset[i] = rainLength[i];
		}
	}

	private static void initSparseSnow()
	{
		snowCell = 25;
		rainX = new int[(240 * 320) / (snowCell * snowCell)];
		rainY = new int[rainX.length];
		rainLength = new int[rainX.length];
		rainOffset = new int[rainX.length];
		snowDrifting = new boolean[rainX.length];
		snowCols = 320 / snowCell;
		snowRows = 240 / snowCell;
		for(int i=0; i<rainY.length; i++)
		{
			rainY[i] = (i / snowCols * snowCell) + FontRenderer.random(0, snowCell) + getViewY();
			rainX[i] = (i % snowRows * snowCell * 2) + FontRenderer.random(0, snowCell) + getViewX() - 160;
			rainLength[i] = 4 + FontRenderer.random(0, 16);
			rainOffset[i] = rainLength[i];
		}
	}

	private static void resetSnow()
	{
		rainX = null;
		rainY = null;
		rainLength = null;
		rainOffset = null;
		snowDrifting = null;
		effectActive = false;
	}

	// draws a white particle whose shape grows with size
	private static void drawStar(Graphics g, int x, int y, int size)
	{
		g.setColor(0xFFFFFF);
		// Sizes 0-3 draw nothing, and sizes of 20 or more match no case and draw nothing too.
		switch(size / 4)
		{
		case 0:
			break;
		case 1:
			g.drawLine(x, y, x, y);
			break;
		case 2:
			g.drawLine(x, y, x + 1, y + 1);
			g.drawLine(x, y, x - 1, y + 1);
			break;
		case 3:
			g.fillRect(x, y, 2, 2);
			break;
		case 4:
			// The pre-increments shift only the square. The decrements put the cross back at the
			// given x, y.
			g.fillRect(++x, ++y, 2, 2);
			g.drawLine(--x, --y, x + 3, y + 3);
			g.drawLine(x, y + 3, x + 3, y);
			break;
		}
	}

	public final void handleEvent(Board evt) {
		// The mutex is released first, for every event, even those that match no case.
		busy2 = false;
		switch(evt.kind)
		{
		default:
			switch(evt.code)
			{
			case 6:
				// The table entry is set before advanceScript so the script reads the new value.
				shortTable[1] = 0x84;
				advanceScript();
				break;
			}
			break;
		case 1:
			switch(evt.code)
			{
			case 1:
				gold += 20000;
				addItem(quickSlots[3], 1);
				evt.finish();
				break;
			case 2:
				quickSlots[10].owned = 1;
				quickSlots[22].owned = 1;
				activeSprites.addElement(quickSlots[10]);
				armorList.addElement(quickSlots[22]);
				evt.finish();
				break;
			case 3:
				addExperienceTimes(5);
				addItem(quickSlots[3], 1);
				evt.finish();
				break;
			case 4:
				addItem(quickSlots[31], 3);
				addItem(quickSlots[3], 1);
				evt.finish();
				break;
			case 5:
				boughtPass = true;
				break;
			case 6:
				shortTable[1] = 0x82;
				advanceScript();
				break;
			case 7:
				boughtVip = true;
				activeRoles.removeElement(quickSlots[4]);
				drawHoveredItemInfo();
				break;
			case 8:
				// The stack must not be empty here. The pop happens before the revive.
				actionStack.pop();
				reviveOnSpot();
				addExperienceTimes(3);
				evt.finish();
				break;
			case 9:
				activeSprites.addElement(quickSlots[9]);
				equipItem(quickSlots[9], equippedSkill);
				evt.finish();
				break;
			case 10:
				activeSprites.addElement(quickSlots[11]);
				equipItem(quickSlots[11], equippedSkill);
				evt.finish();
				break;
			case 11:
				activeSprites.addElement(quickSlots[12]);
				equipItem(quickSlots[12], equippedSkill);
				evt.finish();
				break;
			}
			break;
		}
	}

	private static String readTextResource(String path) {
		DataInputStream in = null;
		try {
			in = new DataInputStream("".getClass().getResourceAsStream(path));

			// skip the 3-byte header before the text
			in.skip(3);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int c = 0;
			while (true) {
				if ((c = in.read()) != -1) {
					baos.write(c);
				} else {
					break;
				}
			}
			byte[] bytes = baos.toByteArray();

			String result = new String(bytes, "UTF-8");

			return result.trim();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when reading or decoding threw.
		return null;
	}
}
