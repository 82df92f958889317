/**
 * Three thresholds in ascending order, each double the last: 200, 400, 800.
 */
public interface LevelThresholds {
    int[] thresholds = {200, 400, 800};
}
