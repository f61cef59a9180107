/*
 * Groups the blocks of one sector, starting with empty placeholders that setBlock replaces as
 * loaded blocks arrive. The last position also records a SectorTrailer when one is set there.
 */
package at.valtedor.android.appid;

public final class Sector {
    private int blockCount;
    private Block[] blocks;
    private int index;
    private SectorTrailer trailer;
    private boolean valueBlocks;

    public Sector(int index) {
        this.index = index;
        this.blockCount = blocksPerSector(this.index);
        this.trailer = null;
        this.valueBlocks = false;
        this.blocks = new Block[this.blockCount];
        for (int i = 0; i < this.blockCount; i++) {
            this.blocks[i] = new Block(i);
        }
    }

    public static int blocksPerSector(int sector) {
        // Sectors 0 to 31 hold 4 blocks and later ones 16, e.g. sector 35 gives 16, so its trailer
        // is block 15.
        return sector < 32 ? 4 : 16;
    }

    public final int getIndex() {
        return this.index;
    }

    public final void setBlock(Block block) {
        if (block != null) {
            // The block's own index must lie in 0 to blockCount-1, or the array store throws.
            this.blocks[block.getIndex()] = block;
            if (this.blockCount - 1 == block.getIndex() && (block instanceof SectorTrailer)) {
                this.trailer = (SectorTrailer) block;
            }
            // The flag only ever turns on; replacing a value block with a plain one leaves it set.
            this.valueBlocks = this.valueBlocks || block.isValueBlock();
        }
    }

    public final Block getBlock(int index) {
        return index < this.blockCount ? this.blocks[index] : null;
    }

    public final boolean hasValueBlocks() {
        return this.valueBlocks;
    }

    public final boolean hasTrailer() {
        return this.trailer != null;
    }

    public final SectorTrailer getTrailer() {
        return this.trailer;
    }

    public final int getBlockCount() {
        return this.blockCount;
    }
}
