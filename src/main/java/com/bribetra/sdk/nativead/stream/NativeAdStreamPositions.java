/*
 * Maps between a content list and the final list that interleaves native ads into it, where all
 * positions are 0-based. Ads sit at a sorted set of predefined positions. When the repeat
 * frequency is positive, further ads follow after the last predefined one, one after every
 * repeatFrequency content items. The builder collects positions in a set, so duplicates merge, and
 * the constructor sorts them; the lookup loops rely on that order to stop early. isAd,
 * getAdPositionsBetween and the two mapping methods all apply this same layout, so a change to one
 * must be matched in the others.
 */
package com.bribetra.sdk.nativead.stream;

import com.bribetra.sdk.manager.ConfigManager;
import com.bribetra.sdk.model.config.ServerConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Indicates the positions where a native ad should appear in the content stream.
 * <p>
 * The position in the content stream is 0-based.
 * </p>
 */
public class NativeAdStreamPositions {

    /**
     * Kept in ascending order by the constructor, so getLastPredefinedPosition can read the last
     * element as the maximum.
     */
    private List<Integer> predefinedPositions = new ArrayList<>();
    /**
     * Number of content items between repeated ads; zero or less turns repetition off.
     */
    private int repeatFrequency = 0;

    private NativeAdStreamPositions(Builder builder) {
        this.repeatFrequency = builder.repeatFrequency;
        // Copies the builder's set, so later builder calls do not change this instance; sorting is
        // needed because a HashSet has no order.
        this.predefinedPositions = new ArrayList<>(builder.predefinedPositions);
        Collections.sort(this.predefinedPositions);
    }

    /**
     * Builds positions from the server configuration, falling back to ads at 1, 4 and 7 followed
     * by one after every five items when no configuration is available. If the configuration has
     * no positions and a zero frequency, build throws IllegalStateException.
     */
    public static NativeAdStreamPositions serverConfig() {
        ServerConfig serverConfig = ConfigManager.getInstance().getServerConfig(true, true);
        return new NativeAdStreamPositions.Builder()
            .withPredefinedPositions(serverConfig != null ? serverConfig.predefinedPositions : Arrays.asList(1, 4, 7))
            .withRepeatFrequency(serverConfig != null ? serverConfig.repeatFrequency : 5)
            .build();
    }

    /**
     * Returns all positions where an ad appear within a given range.
     *
     * @param fromPosition the start of the range (inclusive)
     * @param toPosition   the end of the range (exclusive)
     * @return a list of positions
     */
    public List<Integer> getAdPositionsBetween(int fromPosition, int toPosition) {
        List<Integer> result = new ArrayList<>();
        // Because the list is sorted, the first position at or past toPosition ends the scan.
        for (int position : this.predefinedPositions) {
            if (position >= toPosition) {
                break;
            }
            if (position >= fromPosition) {
                result.add(position);
            }
        }
        if (this.repeatFrequency > 0) {
            // Each step passes repeatFrequency content items plus the ad itself; with last
            // predefined 7 and frequency 5 this yields 13, 19, 25. The result stays ascending
            // because every repeated position lies after all predefined ones.
            for (int position = this.getFirstRepeatedAdPosition(); position < toPosition; position += this.repeatFrequency + 1) {
                if (position >= fromPosition) {
                    result.add(position);
                }
            }
        }
        return result;
    }

    /**
     * Returns the first position where to put a variable position ad.
     * This is -1 if variable position ad are turned off.
     */
    public int getFirstRepeatedAdPosition() {
        if (this.repeatFrequency <= 0) {
            return -1;
        }
        Integer last = this.getLastPredefinedPosition();
        if (last == null) {
            return this.repeatFrequency;
        }
        // With last predefined position 7 and frequency 5 the first repeated ad is at 7 + 5 + 1 =
        // 13, leaving five content items at 8 to 12; with no predefined positions it is the
        // frequency itself, e.g. 5, after items 0 to 4.
        return last + this.repeatFrequency + 1;
    }

    /**
     * Returns the last predefined position, null if there's no predefined position.
     */
    public Integer getLastPredefinedPosition() {
        // An empty list gives null, which callers treat as counting repetition from the start of
        // the list.
        if (this.predefinedPositions.size() == 0) {
            return null;
        }
        return this.predefinedPositions.get(this.predefinedPositions.size() - 1);
    }

    /**
     * Indicates if the item this position in the final list is an ad.
     *
     * @param position the position in the final list
     * @return true if the item at the given position is an ad
     */
    public boolean isAd(int position) {
        if (position < 0) {
            return false;
        }

        // First we check if the position is among the predefined positions.
        if (this.predefinedPositions.contains(position)) {
            return true;
        }

        // If no repetition, it can't be an ad
        if (this.repeatFrequency <= 0) {
            return false;
        }

        Integer last = this.getLastPredefinedPosition();
        // Rebases the position so that offset 0 is the slot just after the last predefined ad;
        // with last 7, position 13 becomes 5.
        int stripped = position;
        if (last != null) {
            // Since when at least one predefined position, the position and repetition is decoupled after the last
            // predefined position.
            stripped = position - (last + 1);
        }
        // Offsets at or before that first slot, which includes every position up to the last
        // predefined ad, are content.
        if (stripped <= 0) {
            return false;
        }

        // then we check if it's a repetition position.
        // Since the stripped is 0-based,
        // we shift it's position to 1-based to get the `%` operation correct.
        if (((stripped + 1) % (this.repeatFrequency + 1)) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the matching position in the final list for
     * the position of the content element in the content list.
     *
     * @param positionInContentStream the position in the content stream
     */
    public int getMatchingPositionInFinalStream(int positionInContentStream) {
        // Each predefined ad at or before the running result pushes the content item one slot
        // further, and the comparison uses the already shifted value; with ads at 1, 4, 7, content
        // 7 moves to 8, then 9, then 10.
        int result = positionInContentStream;
        for (int item : this.predefinedPositions) {
            if (item <= result) {
                result++;
            } else {
                break;
            }
        }
        if (this.repeatFrequency > 0) {
            int stripped = result;
            Integer last = this.getLastPredefinedPosition();
            if (last != null) {
                stripped = result - (last + 1);
            }
            if (stripped > 0) {
                // Past the last predefined ad, one repeated ad precedes every repeatFrequency
                // content items; with frequency 5, content 12 first becomes 15, its offset is 15 -
                // 8 = 7, and adding 7 / 5 = 1 gives final position 16.
                result = result + (stripped / this.repeatFrequency);
            }
        }
        return result;
    }

    /**
     * Returns the matching position in the content stream
     * for the position of the item in the final list.
     * <p>
     * When the required position is an ad, the position -1 is returned.
     *
     * @param positionInFinalStream the position in the final stream
     */
    public int getMatchingPositionInContentStream(int positionInFinalStream) {
        // Ad slots hold no content item, so -1 is returned before any arithmetic.
        if (this.isAd(positionInFinalStream)) {
            return -1;
        }
        int result = positionInFinalStream;
        // Subtracts one for each predefined ad strictly before the position; with ads at 1, 4, 7,
        // final position 10 drops to 7.
        for (int item : this.predefinedPositions) {
            if (item < positionInFinalStream) {
                result--;
            } else {
                break;
            }
        }

        if (this.repeatFrequency > 0) {
            int stripped = positionInFinalStream;
            Integer last = this.getLastPredefinedPosition();
            if (last != null) {
                // Since when at least one predefined position, the position and repetition is decoupled after the last
                // predefined position.
                stripped = positionInFinalStream - (last + 1);
            }
            if (stripped > 0) {
                // Subtracts the repeated ads already passed; offset 2 at frequency 5 gives (2 + 1)
                // / 6 = 0, so final 10 maps to content 7.
                result = result - ((stripped + 1) / (this.repeatFrequency + 1));
            }
        }
        return result;
    }

    /**
     * Return the predefined positions.
     */
    public List<Integer> getPredefinedPositions() {
        // Read-only view over the sorted internal list.
        return Collections.unmodifiableList(this.predefinedPositions);
    }

    /**
     * Return the repeat frequency.
     */
    public int getRepeatFrequency() {
        return this.repeatFrequency;
    }

    /**
     * Builder for the positions.
     */
    public static class Builder {
        /**
         * A set, so adding the same position twice has no effect.
         */
        private Set<Integer> predefinedPositions = new HashSet<>();
        private int repeatFrequency = 0;

        /**
         * Add a predefined position.
         *
         * @param position the position
         */
        public Builder withPredefinedPosition(int position) {
            this.predefinedPositions.add(position);
            return this;
        }

        /**
         * Add some predefined position.
         *
         * @param positions the positions
         */
        public Builder withPredefinedPositions(int... positions) {
            for (int position : positions) {
                this.withPredefinedPosition(position);
            }
            return this;
        }

        /**
         * Add some predefined position.
         *
         * @param positions the positions
         */
        public Builder withPredefinedPositions(Collection<Integer> positions) {
            this.predefinedPositions.addAll(positions);
            return this;
        }

        /**
         * Defines the frequency of repeated ad.
         * 0 turn off repeated ad.
         * 1 indicates an ad every 2 items.
         * 2 indicates an ad every 3 items.
         * And so on.
         *
         * @param frequency the frequency, must be higher or equal to 0.
         */
        public Builder withRepeatFrequency(int frequency) {
            this.repeatFrequency = frequency;
            return this;
        }

        public NativeAdStreamPositions build() {
            // A layout with neither predefined positions nor repetition would hold no ads, so it
            // is rejected.
            if (this.predefinedPositions.size() == 0 && this.repeatFrequency == 0) {
                throw new IllegalStateException("No predefined position or repeat frequency provided. " +
                    "At least one of the two must be provided.");
            }
            return new NativeAdStreamPositions(this);
        }
    }
}
