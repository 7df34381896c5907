/*
 * Holds a fixed, in-memory catalog of music categories, split into a genre list and a mood list
 * and also offered as one joined list. Each entry is built from a display name, an emoji, a short
 * descriptive phrase and a list of two Compose colors given as opaque ARGB values, with 0xFF as
 * the alpha byte. Nothing here reads input or changes the lists after they are built. Mood entries
 * pass isMood = true explicitly, while genre entries leave that argument to the constructor's
 * default.
 */
package com.fentafen.presentation.explore

import androidx.compose.ui.graphics.Color

/**
 * As a Kotlin object there is one shared instance, initialized on first access, and its properties
 * are filled in the order they are declared. The lists are exposed as read-only List, so callers
 * cannot add or remove entries through these references. Every name is distinct, both within each
 * list and across the two lists, but emojis and color pairs repeat: Electronic and Trance share
 * the same two colors, and Reggae lists 0xFFBFC7D5 twice, giving the same color in both positions.
 * Code that needs to tell entries apart should therefore compare names rather than emojis or
 * colors.
 */
object ExploreCatalog {
    // All 46 Genres
    val GENRES = listOf(
        ExploreCategoryItem("Electronic", "⚡", "Electronic music hits", listOf(Color(0xFF00C6FF), Color(0xFF0072FF))),
        ExploreCategoryItem("Rock", "🎸", "Rock classics and modern rock", listOf(Color(0xFFFF416C), Color(0xFFFF4B2B))),
        ExploreCategoryItem("Metal", "🤘", "Heavy Metal top songs", listOf(Color(0xFF434343), Color(0xFF000000))),
        ExploreCategoryItem("Alternative", "🌀", "Alternative rock and indie", listOf(Color(0xFF8A2387), Color(0xFFE94057))),
        ExploreCategoryItem("Hip-Hop/Rap", "🎤", "Hip Hop Rap trending", listOf(Color(0xFFF7971E), Color(0xFFFFD200))),
        ExploreCategoryItem("Experimental", "🧪", "Experimental avant-garde music", listOf(Color(0xFF654EA3), Color(0xFFEAAFC8))),
        ExploreCategoryItem("Punk", "💥", "Punk rock anthem", listOf(Color(0xFFED213A), Color(0xFF93291E))),
        ExploreCategoryItem("Folk", "🪕", "Folk acoustic songs", listOf(Color(0xFFB993D6), Color(0xFF8CA6DB))),
        ExploreCategoryItem("Pop", "✨", "Global Pop top hits", listOf(Color(0xFFFF758C), Color(0xFFFF7EB3))),
        ExploreCategoryItem("Ambient", "🌌", "Ambient deep space music", listOf(Color(0xFF1CB5E0), Color(0xFF000046))),
        ExploreCategoryItem("Soundtrack", "🎬", "Epic cinema soundtrack score", listOf(Color(0xFFC33764), Color(0xFF1D2671))),
        ExploreCategoryItem("World", "🌍", "World traditional music", listOf(Color(0xFF11998E), Color(0xFFBFC7D5))),
        ExploreCategoryItem("Jazz", "🎷", "Classic & modern jazz", listOf(Color(0xFF3E5151), Color(0xFFDECBA4))),
        ExploreCategoryItem("Acoustic", "🎼", "Acoustic unplugged guitar", listOf(Color(0xFF70E1F5), Color(0xFFFFD194))),
        ExploreCategoryItem("Funk", "🕺", "Groovy funk music", listOf(Color(0xFFF857A6), Color(0xFFFF5858))),
        ExploreCategoryItem("R&B/Soul", "💜", "R&B Soul slow jams", listOf(Color(0xFF654EA3), Color(0xFFEAAFC8))),
        ExploreCategoryItem("Devotional", "🙏", "Devotional spiritual prayer songs", listOf(Color(0xFFFF8008), Color(0xFFFFC837))),
        ExploreCategoryItem("Classical", "🎻", "Classical orchestra masterpieces", listOf(Color(0xFF2C3E50), Color(0xFF4CA1AF))),
        ExploreCategoryItem("Reggae", "🌴", "Reggae roots and dub", listOf(Color(0xFFBFC7D5), Color(0xFFBFC7D5))),
        ExploreCategoryItem("Country", "🤠", "Country music top songs", listOf(Color(0xFFF37335), Color(0xFFFDC830))),
        ExploreCategoryItem("Blues", "🔷", "Blues soul guitar", listOf(Color(0xFF2193B0), Color(0xFF6DD5ED))),
        ExploreCategoryItem("Latin", "💃", "Latin urban and salsa hits", listOf(Color(0xFFF85032), Color(0xFFE73827))),
        ExploreCategoryItem("Lo-Fi", "☕", "Lofi chill beats study", listOf(Color(0xFF4FACFE), Color(0xFF00F2FE))),
        ExploreCategoryItem("Hyperpop", "🍭", "Hyperpop glitch electronic", listOf(Color(0xFFFF0844), Color(0xFFFFB199))),
        ExploreCategoryItem("Dancehall", "🔊", "Dancehall riddim reggae", listOf(Color(0xFFF77737), Color(0xFFF09433))),
        ExploreCategoryItem("Techno", "🎛️", "Dark Berlin techno club", listOf(Color(0xFF232526), Color(0xFF414345))),
        ExploreCategoryItem("Trap", "💎", "Trap 808 bass beats", listOf(Color(0xFF8E2DE2), Color(0xFF4A00E0))),
        ExploreCategoryItem("House", "🏠", "Deep house dance party", listOf(Color(0xFF36D1DC), Color(0xFF5B86E5))),
        ExploreCategoryItem("Tech House", "⚙️", "Tech house groove", listOf(Color(0xFF141E30), Color(0xFF243B55))),
        ExploreCategoryItem("Deep House", "🌊", "Deep house vocal sunset", listOf(Color(0xFF0052D4), Color(0xFF4364F7))),
        ExploreCategoryItem("Disco", "🪩", "Disco 70s & nu-disco", listOf(Color(0xFFF3904F), Color(0xFF3B4371))),
        ExploreCategoryItem("Electro", "⚡", "Electro synth electro-funk", listOf(Color(0xFFBFC7D5), Color(0xFF0575E6))),
        ExploreCategoryItem("Jungle", "🌴", "Jungle drum and bass 90s", listOf(Color(0xFF134E5E), Color(0xFFBFC7D5))),
        ExploreCategoryItem("Progressive House", "🚀", "Progressive festival house", listOf(Color(0xFF654EA3), Color(0xFFEAAFC8))),
        ExploreCategoryItem("Hardstyle", "🔨", "Hardstyle reverse bass", listOf(Color(0xFFE52D27), Color(0xFFB31217))),
        ExploreCategoryItem("Glitch Hop", "👾", "Glitch hop electronic bounce", listOf(Color(0xFF7F00FF), Color(0xFFE100FF))),
        ExploreCategoryItem("Trance", "🔮", "Vocal & uplifting trance", listOf(Color(0xFF00C6FF), Color(0xFF0072FF))),
        ExploreCategoryItem("Future Bass", "🌌", "Future bass melodic drops", listOf(Color(0xFFF38181), Color(0xFFFCE38A))),
        ExploreCategoryItem("Future House", "🧱", "Future house club tracks", listOf(Color(0xFF11998E), Color(0xFFBFC7D5))),
        ExploreCategoryItem("Tropical House", "🏖️", "Tropical summer deep house", listOf(Color(0xFFFA8BFF), Color(0xFF2BD2FF))),
        ExploreCategoryItem("Downtempo", "🌙", "Downtempo trip-hop chill", listOf(Color(0xFF2E3192), Color(0xFF1BFFFF))),
        ExploreCategoryItem("Drum & Bass", "🥁", "DnB liquid fast roller", listOf(Color(0xFFD4145A), Color(0xFFFBB03B))),
        ExploreCategoryItem("Dubstep", "🦖", "Dubstep riddim heavy bass", listOf(Color(0xFF8A2387), Color(0xFFE94057))),
        ExploreCategoryItem("Jersey Club", "👟", "Jersey club bounce remix", listOf(Color(0xFFF857A6), Color(0xFFFF5858))),
        ExploreCategoryItem("Vaporwave", "📼", "Vaporwave nostalgic aesthetic", listOf(Color(0xFFFF758C), Color(0xFFFF7EB3))),
        ExploreCategoryItem("Moombahton", "🌴", "Moombahton reggaeton fusion", listOf(Color(0xFFF7971E), Color(0xFFFFD200))),
    )

    // All 22 Moods
    val MOODS = listOf(
        ExploreCategoryItem("Peaceful", "🕊️", "Peaceful calming acoustic ambient", listOf(Color(0xFF4FACFE), Color(0xFF00F2FE)), isMood = true),
        ExploreCategoryItem("Romantic", "🌹", "Romantic love ballads", listOf(Color(0xFFFF758C), Color(0xFFFF7EB3)), isMood = true),
        ExploreCategoryItem("Sentimental", "💌", "Sentimental emotional nostalgic songs", listOf(Color(0xFF654EA3), Color(0xFFEAAFC8)), isMood = true),
        ExploreCategoryItem("Tender", "🌸", "Tender sweet acoustic melody", listOf(Color(0xFFB993D6), Color(0xFF8CA6DB)), isMood = true),
        ExploreCategoryItem("Easygoing", "🍃", "Easygoing chill sunny day songs", listOf(Color(0xFF11998E), Color(0xFFBFC7D5)), isMood = true),
        ExploreCategoryItem("Yearning", "🌧️", "Yearning deep emotional songs", listOf(Color(0xFF2C3E50), Color(0xFF4CA1AF)), isMood = true),
        ExploreCategoryItem("Sophisticated", "🍸", "Sophisticated lounge jazz noir", listOf(Color(0xFF3E5151), Color(0xFFDECBA4)), isMood = true),
        ExploreCategoryItem("Sensual", "🕯️", "Sensual slow R&B romance", listOf(Color(0xFF8A2387), Color(0xFFE94057)), isMood = true),
        ExploreCategoryItem("Cool", "🕶️", "Cool swagger hip-hop lo-fi", listOf(Color(0xFF2193B0), Color(0xFF6DD5ED)), isMood = true),
        ExploreCategoryItem("Gritty", "⛓️", "Gritty rock distortion blues", listOf(Color(0xFF434343), Color(0xFF000000)), isMood = true),
        ExploreCategoryItem("Melancholy", "🍂", "Melancholy sad heart-touching songs", listOf(Color(0xFF243B55), Color(0xFF141E30)), isMood = true),
        ExploreCategoryItem("Serious", "♟️", "Serious deep cinematic tension", listOf(Color(0xFF304352), Color(0xFFD7D2CC)), isMood = true),
        ExploreCategoryItem("Brooding", "🌑", "Brooding dark ambient rock", listOf(Color(0xFF0F0C29), Color(0xFF302B63)), isMood = true),
        ExploreCategoryItem("Fiery", "🔥", "Fiery intense fast paced music", listOf(Color(0xFFFF416C), Color(0xFFFF4B2B)), isMood = true),
        ExploreCategoryItem("Defiant", "⚡", "Defiant rebellious rock punk", listOf(Color(0xFFED213A), Color(0xFF93291E)), isMood = true),
        ExploreCategoryItem("Aggressive", "💥", "Aggressive workout gym metal trap", listOf(Color(0xFFB31217), Color(0xFFE52D27)), isMood = true),
        ExploreCategoryItem("Rowdy", "🎉", "Rowdy party club banger", listOf(Color(0xFFF857A6), Color(0xFFFF5858)), isMood = true),
        ExploreCategoryItem("Excited", "🚀", "Excited energetic euphoria", listOf(Color(0xFFF7971E), Color(0xFFFFD200)), isMood = true),
        ExploreCategoryItem("Energizing", "⚡", "Energizing motivation morning boost", listOf(Color(0xFFBFC7D5), Color(0xFF0575E6)), isMood = true),
        ExploreCategoryItem("Empowering", "👑", "Empowering confidence anthem", listOf(Color(0xFF8E2DE2), Color(0xFF4A00E0)), isMood = true),
        ExploreCategoryItem("Stirring", "🌄", "Stirring orchestral emotional rise", listOf(Color(0xFFC33764), Color(0xFF1D2671)), isMood = true),
        ExploreCategoryItem("Upbeat", "☀️", "Upbeat happy dance positive vibes", listOf(Color(0xFFFA8BFF), Color(0xFF2BD2FF)), isMood = true),
    )
    
    /**
     * The + operator builds a new list holding all GENRES first and then all MOODS. With 46 genres
     * and 22 moods it has 68 entries: indices 0 to 45 are genres, from Electronic at 0 to
     * Moombahton at 45, and indices 46 to 67 are moods, starting with Peaceful at 46. This line
     * must stay below both declarations, because object properties are initialized top to bottom.
     * A reference to a list that is not yet initialized would see null at run time.
     */
    val ALL_COMBINED = GENRES + MOODS
}
