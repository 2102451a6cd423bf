/*
 * Holds a fixed, static table of playable races with display names, perk texts and roll weights,
 * and picks a race at random in proportion to its weight. The three maps share their keys and keep
 * insertion order, which fixes the order used by rollRace and all.
 */
package com.rallemex.rpg.system;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

public final class RaceManager {
    private static final Map<String, Integer> WEIGHTS = new LinkedHashMap<>();
    private static final Map<String, String> DISPLAY = new LinkedHashMap<>();
    private static final Map<String, String> PERKS = new LinkedHashMap<>();
    private static final String[] SEMI_ANIMAL = {"licano", "raposa", "felino", "urso", "aguia", "draconiano"};

    static {
        add("humano", "Humano", 30, "Equilíbrio: sem bônus ou penalidade.");
        add("anao", "Anão", 15, "+2 de vida máxima e resistência.");
        add("elfo", "Elfo", 12, "+10 de mana máxima.");
        add("licano", "Licano", 5, "+10 de stamina máxima e velocidade.");
        add("raposa", "Raposa", 4, "+10 de stamina máxima e agilidade.");
        add("felino", "Felino", 4, "+10 de stamina máxima e salto.");
        add("urso", "Urso", 4, "+4 de vida máxima.");
        add("aguia", "Águia", 3, "Queda lenta periódica e mobilidade.");
        add("fada", "Fada", 3, "+15 de mana máxima.");
        add("elfo_negro", "Elfo Negro", 3, "+12 de mana máxima.");
        add("draconiano", "Draconiano", 2, "+3 de vida máxima e resistência ao fogo.");
        add("demonio", "Demônio", 4, "+12 de mana máxima.");
        add("anjo_caido", "Anjo Caído", 3, "+10 de mana máxima e queda lenta.");
        add("incubo", "Íncubo/Súcubo", 2, "+10 de stamina máxima e agilidade.");
        add("demonio_ancestral", "Demônio Ancestral", 1, "+20 de mana máxima.");
    }

    private RaceManager() {}

    private static void add(String id, String display, int weight, String perk) {
        WEIGHTS.put(id, weight); DISPLAY.put(id, display); PERKS.put(id, perk);
    }

    /**
     * The weights total 95, so pick falls in 0..94 and is reduced entry by entry; for example,
     * pick 40 passes humano (30) and lands on anao at -5. The loop always returns while the total
     * is positive.
     */
    public static String rollRace() {
        int total = WEIGHTS.values().stream().mapToInt(Integer::intValue).sum();
        int pick = ThreadLocalRandom.current().nextInt(total);
        for (var entry : WEIGHTS.entrySet()) {
            pick -= entry.getValue();
            if (pick < 0) return entry.getKey();
        }
        return "humano";
    }

    /**
     * Lookups lowercase the id; an unknown id is displayed as given, and an unknown perk gets a
     * default text.
     */
    public static String display(String id) { return DISPLAY.getOrDefault(id.toLowerCase(), id); }
    public static String perk(String id) { return PERKS.getOrDefault(id.toLowerCase(), "Sem vantagem especial."); }
    public static boolean isSemiAnimal(String id) { for (String value : SEMI_ANIMAL) if (value.equalsIgnoreCase(id)) return true; return false; }
    /**
     * Returns the internal display map itself, in declaration order.
     */
    public static Map<String, String> all() { return DISPLAY; }
}
