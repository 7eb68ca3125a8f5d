package app.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The frame loop, the key queue, sounds and the scene tree of a canvas. */
public class CanvasTest {

	TestPlatform platform = new TestPlatform();

	Canvas canvas = new Canvas();

	{
		canvas.setPlatform(platform);
		canvas.setSize(40, 30);
	}

	@Test
	public void keysComeOutInOrderAndStayHeldUntilReleased() {
		canvas.addChar('\u0005');
		canvas.addChar('4');
		canvas.removeChar('4');
		canvas.removeChar('\0');
		assertTrue(canvas.hasPendingChars());
		assertEquals('\u0005', canvas.nextChar());
		assertEquals('4', canvas.nextChar());
		assertEquals('\0', canvas.nextChar());
		assertTrue(canvas.isCharHeld('\u0005'));
		assertFalse(canvas.isCharHeld('4'));
		assertTrue(canvas.isPressedOrHeld('4', '4'));
		assertTrue(canvas.isPressedOrHeld('\0', '\u0005'));
		canvas.removeChar('\u0005');
		assertFalse(canvas.isCharHeld('\u0005'));
	}

	@Test
	public void waitFrameSleepsOutTheFrameAndMeasuresIt() {
		canvas.mainLoop();
		platform.clock += 20;
		canvas.waitFrame(50);
		assertEquals(1050, platform.clock);
		assertEquals(50, canvas.frameMillis);
		platform.clock += 500;
		canvas.waitFrame(50);
		assertEquals("no sleep when late, and a long frame counts as 200 ms", 200, canvas.frameMillis);
	}

	@Test
	public void soundsStayQuietWhenMutedAndKeepTheirGap() {
		canvas.muted = true;
		canvas.playSound("click");
		canvas.muted = false;
		canvas.playSound("ball2ball", 500);
		platform.clock += 499;
		canvas.playSound("ball2ball", 500);
		platform.clock += 1;
		canvas.playSound("ball2ball", 500);
		assertEquals(Arrays.asList("ball2ball", "ball2ball"), platform.sounds);
	}

	@Test
	public void childrenStayInZIndexOrderAndMoveWhenAppendedElsewhere() {
		Painter back = new Painter(), front = new Painter(), middle = new Painter(), other = new Painter();
		back.zIndex = 5;
		front.zIndex = -1;
		canvas.appendChild(front);
		canvas.appendChild(back);
		canvas.appendChild(middle);
		assertSame(back, canvas.firstChild);
		assertSame(middle, back.nextSibling);
		assertSame(front, middle.nextSibling);
		other.appendChild(middle);
		assertSame(front, back.nextSibling);
		assertSame(other, middle.parent);
		middle.parent = canvas;
		middle.drop();
		assertNull(middle.parent);
		assertSame(middle, other.firstChild);
	}

	@Test
	public void detachChildrenEmptiesTheListAndRedrawsWhereTheyWere() {
		Painter box = new Painter(), inner = new Painter();
		box.setSize(10, 10);
		box.color = 0xff00ff00;
		box.moveTo(5, 5);
		box.appendChild(inner);
		canvas.appendChild(box);
		canvas.drawFrame();
		assertEquals(0xff00ff00, canvas.pixels[6 * 40 + 6]);
		canvas.detachChildren();
		assertNull(canvas.firstChild);
		assertSame("the grandchild stays", inner, box.firstChild);
		assertEquals(4, canvas.rectCount);
		assertEquals(5, canvas.rects[0]);
		assertEquals(15, canvas.rects[3]);
		int frames = platform.frames;
		canvas.drawFrame();
		assertEquals(frames + 1, platform.frames);
	}
}
