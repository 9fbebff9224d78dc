// Stand-in for the outside kd-tree library that zapper imports (package eem.external.trees.secondGenKD),
// which no registry serves. It holds only what the robot calls: a bounded store of weighted points,
// oldest dropped first, searched by one pass over them for the nearest ones by weighted Manhattan distance.
package eem.external.trees.secondGenKD;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class KdTree<T> {

	public static class Entry<T> {
		public final double distance;
		public final T value;

		Entry(double distance, T value) {
			this.distance = distance;
			this.value = value;
		}
	}

	public static class WeightedManhattan<T> extends KdTree<T> {
		private double[] weights;

		public WeightedManhattan(int dimensions, int sizeLimit) {
			super(dimensions, sizeLimit);
			weights = new double[dimensions];
			Arrays.fill(weights, 1);
		}

		public void setWeights(double[] weights) {
			this.weights = weights.clone();
		}

		@Override
		double distance(double[] a, double[] b) {
			double sum = 0;
			for (int i = 0; i < a.length; i++) {
				sum += weights[i] * Math.abs(a[i] - b[i]);
			}
			return sum;
		}
	}

	private final double[][] locations;
	private final Object[] values;
	private int oldest = 0;
	private int size = 0;

	KdTree(int dimensions, int sizeLimit) {
		locations = new double[sizeLimit][];
		values = new Object[sizeLimit];
	}

	abstract double distance(double[] a, double[] b);

	public int size() {
		return size;
	}

	public void addPoint(double[] location, T value) {
		int slot;
		if (size < locations.length) {
			slot = size++;
		} else {
			slot = oldest;	// full: the oldest point makes room
			oldest = (oldest + 1) % locations.length;
		}
		locations[slot] = location.clone();
		values[slot] = value;
	}

	// Up to count nearest points, nearest first (so sorted whether or not sequentialSorting asks for it).
	@SuppressWarnings("unchecked")
	public List<Entry<T>> nearestNeighbor(double[] location, int count, boolean sequentialSorting) {
		int kept = Math.min(count, size);
		double[] bestDistances = new double[kept];
		int[] bestSlots = new int[kept];
		int found = 0;
		for (int slot = 0; slot < size; slot++) {
			double d = distance(location, locations[slot]);
			if (found == kept && d >= bestDistances[kept - 1]) {
				continue;
			}
			int i = (found < kept) ? found++ : kept - 1;
			while (i > 0 && bestDistances[i - 1] > d) {
				bestDistances[i] = bestDistances[i - 1];
				bestSlots[i] = bestSlots[i - 1];
				i--;
			}
			bestDistances[i] = d;
			bestSlots[i] = slot;
		}
		List<Entry<T>> result = new ArrayList<Entry<T>>(found);
		for (int i = 0; i < found; i++) {
			result.add(new Entry<T>(bestDistances[i], (T) values[bestSlots[i]]));
		}
		return result;
	}
}
