package dev.criticality.content.material;

import javax.annotation.Nullable;

/**
 * Base metals, minerals and alloys. Each enum constant is one material; the flags decide which
 * forms it gets, and {@link ModMaterials} registers exactly those.
 */
public enum Material {
    // -- ores & raws --------------------------------------------------------------------
    URANIUM   ("uranium", "uraninite",  Kind.METAL, true,  true,  false, true),
    /**
     * Flag order: needsIronTool, nugget, plate, storageBlock.
     */
    THORIUM   ("thorium", "monazite",   Kind.METAL, true,  true,  false, true),
    LEAD      ("lead",    "galena",     Kind.METAL, false, true,  true,  true),
    /**
     * Being METAL, it still gets raw and raw-block forms despite having no nugget or plate.
     */
    LITHIUM   ("lithium", "spodumene",  Kind.METAL, false, false, false, true),
    ZIRCONIUM ("zirconium","zircon",    Kind.METAL, true,  true,  false, true),
    BERYLLIUM ("beryllium","beryl",     Kind.METAL, true,  true,  false, true),
    // Non-metal minerals: they have an ore and a gem item, but no raw form and no ingot.
    FLUORITE  ("fluorite", "fluorite",  Kind.GEM,   false, false, false, true),
    /**
     * With storageBlock false, borax has only ore, gem and dust.
     */
    BORAX     ("borax",    "borax",     Kind.GEM,   false, false, false, false),
    // -- alloys (no ore, no raw form) ---------------------------------------------------
    STEEL      ("steel",    null, Kind.ALLOY, true,  true,  true,  true),
    /**
     * A null mineral means no ore; ALLOY means ingot and dust but no raw form.
     */
    ZIRCALOY   ("zircaloy", null, Kind.ALLOY, false, false, false, false),
    MAGNESIUM  ("magnesium",null, Kind.ALLOY, false, false, false, false),
    /**
     * Counts as an alloy only for form selection: no ore, no raw form, but an ingot.
     */
    DEPLETED_URANIUM ("depleted_uranium", null, Kind.ALLOY, true, false, false, true),
    GRAPHITE   ("graphite", null, Kind.ALLOY, false, false, false, true),
    // -- vanilla metals (only the extra forms are registered here) ------------------------
    COPPER    ("copper",  null, Kind.VANILLA, false, false, true,  false),
    IRON      ("iron",    null, Kind.VANILLA, false, false, true,  false);

    /** Material category; decides which of the raw, ingot and gem forms exist. */
    public enum Kind { METAL, GEM, ALLOY, VANILLA }

    private final String id;        // registry infix, e.g. "uranium" -> uranium_ingot
    /**
     * oreName and the raw names concatenate this field, so they give "null_..." when it is null;
     * call them only if hasOre.
     */
    private final @Nullable String mineral; // ore mineral name, e.g. "uraninite"; null = no ore
    private final Kind kind;
    private final boolean needsIronTool;
    private final boolean nugget;
    private final boolean plate;
    private final boolean storageBlock;

    Material(String id, @Nullable String mineral, Kind kind, boolean needsIronTool, boolean nugget, boolean plate, boolean storageBlock) {
        this.id = id; this.mineral = mineral; this.kind = kind;
        this.needsIronTool = needsIronTool; this.nugget = nugget; this.plate = plate; this.storageBlock = storageBlock;
    }

    public String id() { return id; }
    public Kind kind() { return kind; }
    /**
     * Ore presence depends on the mineral name alone, not on kind.
     */
    public boolean hasOre() { return mineral != null; }
    public boolean hasRaw() { return kind == Kind.METAL; }
    public boolean hasIngot() { return kind == Kind.METAL || kind == Kind.ALLOY; }
    public boolean hasGem() { return kind == Kind.GEM; }
    public boolean hasNugget() { return nugget; }
    public boolean hasPlate() { return plate; }
    public boolean hasStorageBlock() { return storageBlock; }
    public boolean needsIronTool() { return needsIronTool; }

    // -- registry names -----------------------------------------------------------------
    public String oreName() { return mineral + "_ore"; }
    /**
     * Registered only for materials with an ore, alongside oreName.
     */
    public String deepslateOreName() { return "deepslate_" + mineral + "_ore"; }
    public String rawName() { return "raw_" + mineral; }
    public String rawBlockName() { return "raw_" + mineral + "_block"; }
    public String ingotName() { return id + "_ingot"; }
    public String nuggetName() { return id + "_nugget"; }
    public String dustName() { return id + "_dust"; }
    public String plateName() { return id + "_plate"; }
    /**
     * Gem items have no suffix, so a gem id must not collide with another registry name.
     */
    public String gemName() { return id; }   // fluorite, borax: the gem item uses the bare id
    public String blockName() { return id + "_block"; }
}
