package org.obredor.atlaskerb;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UserMappingUtils {
    private UserMappingUtils() {
    }

    /**
     * The username that the first regex matching the whole identity provider username gives: its first group, or
     * the whole match when it has no group. Empty when no regex matches.
     */
    public static Optional<String> transformUsername(String username, List<String> regexes) {
        if (username == null || regexes == null) return Optional.empty();
        for (String regex : regexes) {
            Matcher matcher = Pattern.compile(regex).matcher(username);
            if (matcher.matches()) return Optional.of(matcher.groupCount() > 0 ? matcher.group(1) : matcher.group());
        }
        return Optional.empty();
    }
}
