package app.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

/** Menus: items stacked from their text, focus moved by the keys, a tap picks an item. */
public class PanelTest {

	Panel menu = new Panel();

	Label first, second, third;

	@Before
	public void items() {
		new TestPlatform().useFont();
		Panel.touchScreen = false;
		first = menu.addItem("A0");
		second = menu.addItem("B1");
		third = menu.addIconItem("C2", 20);
	}

	@Test
	public void itemsStackUnderEachOther() {
		assertEquals(8 << 15, second.offsetY);
		assertEquals(24, menu.height);
		assertEquals(2 + 8, menu.width);
		assertEquals('C', third.key);
		assertEquals(20, third.imageIndex);
	}

	@Test
	public void keysMoveTheFocusAroundAndFireReturnsItsKey() {
		assertSame(first, menu.focus);
		assertEquals(16384, second.shade);
		assertEquals(0, menu.handleKey('\u0004', 0, 0));
		assertSame(second, menu.focus);
		assertEquals(32768, second.shade);
		assertEquals(16384, first.shade);
		menu.handleKey('\u0004', 0, 0);
		menu.handleKey('\u0004', 0, 0);
		assertSame("down from the last wraps to the first", first, menu.focus);
		menu.handleKey('\u0003', 0, 0);
		assertSame("up from the first wraps to the last", third, menu.focus);
		assertEquals('C', menu.handleKey('\u0005', 0, 0));
		assertEquals('B', menu.handleKey('B', 0, 0));
		assertSame(second, menu.focus);
		assertEquals(1, menu.indexOfCurrent());
		menu.selectByIndex(0);
		assertSame(first, menu.currentText());
	}

	@Test
	public void tapPicksTheItemUnderThePointer() {
		Canvas root = new Canvas();
		root.setSize(40, 40);
		root.appendChild(menu);
		root.drawFrame();
		assertEquals('B', menu.handleKey('\u0005', 3, 10));
		assertSame(second, menu.focus);
		assertEquals("a tap beside the menu is no key", 0, menu.handleKey('\u0005', 30, 10));
	}

	@Test
	public void buttonsPairUpAtTheEdgesAndAnOddOneGoesBelow() {
		menu.buttonSize = 20;
		menu.arrangeChildren(240, 300);
		assertEquals(6 << 15, first.offsetX);
		assertEquals(213 << 15, second.offsetX);
		assertEquals(first.offsetY, second.offsetY);
		assertEquals(first.offsetX, third.offsetX);
		assertEquals(first.offsetY + (69 << 15), third.offsetY);
	}
}
