/*
 * Collects order lines in the order they are added; Rest.order sends each line as its own item,
 * price and quantity parameters.
 */
package jp.telvadex.tracking.android.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of an order: item, unit price and quantity.
 */
public class GrandOrderDetail {
	public static class Line {
		public final String item;
		public final int price;
		public final int quantity;

		/**
		 * Package-private, so lines are created only through add.
		 */
		Line(String item, int price, int quantity) {
			this.item = item;
			this.price = price;
			this.quantity = quantity;
		}
	}

	private final List<Line> lines = new ArrayList<Line>();

	public GrandOrderDetail add(String item, int price, int quantity) {
		lines.add(new Line(item, price, quantity));
		// Returns this so calls can be chained, for example add("coin_100", 100,
		// 2).add("coin_500", 500, 2).
		return this;
	}

	public List<Line> getLines() {
		return lines;
	}
}
