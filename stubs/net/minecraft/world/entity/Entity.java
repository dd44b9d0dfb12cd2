package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/** Stand-in de Minecraft 1.21.1 : une entité simple (position, orientation), retirée par discard(). */
public class Entity {

    private final UUID id;
    private Vec3 position;
    private float yRot;
    private float xRot;
    private boolean removed;

    public Entity(UUID id, Vec3 position) {
        this.id = id;
        this.position = position;
    }

    public UUID getUUID() {
        return id;
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(BlockPos.containing(position));
    }

    protected void moveTo(Vec3 position, float yRot, float xRot) {
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** Retire l'entité de son monde. */
    public void discard() {
        // This only sets a flag, while Minecraft's discard also tells the level to unload the
        // entity.
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }
}
