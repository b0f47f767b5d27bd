/*
 * Holds the imposter game's word pool as two static arrays that line up by position: row i of
 * WORDS lists the secret words for CATEGORIES[i]. There are 15 categories and 15 rows, and rows
 * vary in length from 12 to 24 entries, so anything picking a word has to use the chosen row's own
 * length. The class holds data only and cannot be instantiated.
 */
package com.tornelin.tv.games.imposter;

final class ImposterWords {

    /**
     * Category names in display order; the index of each name is what links it to its word row, so
     * inserting or reordering an entry here needs the same change in WORDS.
     */
    static final String[] CATEGORIES = {
            "FOOD", "DESSERTS", "ANIMALS", "PLACES", "JOBS", "SPORTS",
            "AROUND THE HOUSE", "VEHICLES", "HOLIDAYS", "AT THE PARTY",
            "CLOTHING", "MUSIC", "MOVIE NIGHT", "THE GREAT OUTDOORS",
            "BAD DATE"
    };

    /**
     * Each row must stay at the same index as its category name. Some words appear in more than
     * one row, for example DENTIST under both places and jobs and KARAOKE under both the party and
     * music, so a word alone does not identify its category. Entries are all upper case, and
     * several contain spaces, apostrophes, periods or hyphens.
     */
    static final String[][] WORDS = {
            {"PIZZA", "TACOS", "SUSHI", "PANCAKES", "HOT DOG", "LASAGNA",
                    "BURRITO", "CHEESEBURGER", "FRIED CHICKEN", "SPAGHETTI",
                    "NACHOS", "WAFFLES", "BARBECUE RIBS", "CHILI",
                    "GRILLED CHEESE", "MAC AND CHEESE", "CORN DOG",
                    "MEATLOAF", "BURGER", "BUFFALO WINGS", "POT ROAST",
                    "CRAB LEGS", "PHO", "GUMBO"},
            {"CHEESECAKE", "ICE CREAM SUNDAE", "BROWNIES", "APPLE PIE",
                    "DONUTS", "CUPCAKES", "BANANA SPLIT", "CHURROS",
                    "FUNNEL CAKE", "CHOCOLATE CHIP COOKIES", "S'MORES",
                    "MILKSHAKE", "PECAN PIE", "CARAMEL CORN", "POPSICLE",
                    "COTTON CANDY"},
            {"GIRAFFE", "PENGUIN", "KANGAROO", "OCTOPUS", "ELEPHANT",
                    "RACCOON", "ALLIGATOR", "FLAMINGO", "PANDA", "SKUNK",
                    "SHARK", "PEACOCK", "ARMADILLO", "GOAT", "BAT", "SLOTH",
                    "POSSUM", "TURTLE", "HORSE", "LLAMA", "OWL", "BEAVER"},
            {"AIRPORT", "HOSPITAL", "CASINO", "MOVIE THEATER", "CHURCH",
                    "GYM", "BOWLING ALLEY", "GAS STATION", "WALMART", "DMV",
                    "STRIP CLUB", "DENTIST", "HAUNTED HOUSE", "WATER PARK",
                    "ZOO", "JAIL", "CAR WASH", "LIBRARY", "WEDDING", "FUNERAL",
                    "BAR", "BEACH", "CAMPGROUND", "COURTROOM"},
            {"PLUMBER", "NURSE", "POLICE OFFICER", "TEACHER", "CHEF",
                    "PILOT", "FIREFIGHTER", "LAWYER", "DENTIST",
                    "MAIL CARRIER", "BARTENDER", "TRUCK DRIVER",
                    "ELECTRICIAN", "BARBER", "CLOWN", "LIFEGUARD", "MECHANIC",
                    "REAL ESTATE AGENT", "DJ", "TATTOO ARTIST", "FARMER",
                    "JANITOR"},
            {"FOOTBALL", "BASEBALL", "BASKETBALL", "GOLF", "BOWLING",
                    "HOCKEY", "TENNIS", "BOXING", "WRESTLING", "NASCAR",
                    "FISHING", "SOCCER", "VOLLEYBALL", "SKATEBOARDING",
                    "RODEO", "SWIMMING", "DARTS", "PICKLEBALL", "CORNHOLE",
                    "BILLIARDS"},
            {"TOILET", "MICROWAVE", "COUCH", "CEILING FAN", "REFRIGERATOR",
                    "BATHTUB", "LAWN MOWER", "TOASTER", "VACUUM",
                    "GARAGE DOOR", "WASHING MACHINE", "BUNK BED",
                    "SMOKE DETECTOR", "THERMOSTAT", "DISHWASHER", "RECLINER",
                    "GRILL", "MAILBOX", "TV REMOTE", "TRASH CAN"},
            {"PICKUP TRUCK", "MOTORCYCLE", "SCHOOL BUS", "HELICOPTER",
                    "SUBMARINE", "GOLF CART", "MONSTER TRUCK", "AMBULANCE",
                    "TRACTOR", "LIMO", "CANOE", "HOT AIR BALLOON", "RV",
                    "TAXI", "ICE CREAM TRUCK", "BULLDOZER", "JET SKI", "TRAIN"},
            {"CHRISTMAS", "HALLOWEEN", "THANKSGIVING", "FOURTH OF JULY",
                    "EASTER", "VALENTINE'S DAY", "NEW YEAR'S EVE",
                    "ST. PATRICK'S DAY", "BIRTHDAY", "MOTHER'S DAY",
                    "SUPER BOWL SUNDAY", "CINCO DE MAYO", "MARDI GRAS",
                    "LABOR DAY"},
            {"KARAOKE", "BEER PONG", "PINATA", "DJ BOOTH", "KEG", "BALLOONS",
                    "CAKE", "PIZZA DELIVERY", "COSTUMES", "DANCE FLOOR",
                    "HOT TUB", "FIREWORKS", "PARTY HATS", "COOLER",
                    "BOUNCE HOUSE", "KARAOKE MACHINE"},
            {"COWBOY BOOTS", "BIKINI", "TUXEDO", "PAJAMAS", "HOODIE",
                    "FLIP FLOPS", "SUNGLASSES", "BASEBALL CAP", "WEDDING DRESS",
                    "SWEATPANTS", "LEATHER JACKET", "CROCS", "TIE",
                    "RAIN BOOTS", "SOCKS", "BELT"},
            {"GUITAR", "DRUMS", "PIANO", "SAXOPHONE", "BANJO", "TRUMPET",
                    "VIOLIN", "HARMONICA", "TAMBOURINE", "KAZOO", "ACCORDION",
                    "TUBA", "KARAOKE", "BAGPIPES", "TURNTABLES", "COWBELL"},
            {"POPCORN", "HORROR MOVIE", "ROM-COM", "CARTOON", "ACTION MOVIE",
                    "DOCUMENTARY", "DRIVE-IN", "SEQUEL", "TRAILER",
                    "SUBTITLES", "CANDY", "SPOILER", "PLOT TWIST", "CREDITS"},
            {"CAMPFIRE", "TENT", "WATERFALL", "VOLCANO", "CAVE", "DESERT",
                    "SWAMP", "MOUNTAIN", "TORNADO", "LIGHTNING", "RAINBOW",
                    "BEAR", "MOSQUITO", "CANYON", "RIVER", "HIKING TRAIL"},
            {"FORGOT HIS WALLET", "BROUGHT HIS MOM", "TALKED ABOUT HIS EX",
                    "GOT TOO DRUNK", "ON HER PHONE", "LATE AN HOUR",
                    "CHEW WITH MOUTH OPEN", "BAD BREATH", "FAKE PHOTOS",
                    "NO SHOW", "SPLIT THE BILL", "TOO MANY SELFIES"}
    };

    /**
     * Private so the class cannot be created; all access goes through the two static arrays.
     */
    private ImposterWords() {
        // Static data only.
    }
}
