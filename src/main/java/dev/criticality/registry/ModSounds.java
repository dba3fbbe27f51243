package dev.criticality.registry;

import dev.criticality.Criticality;
import dev.criticality.platform.Registration;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;

/**
 * Mod sound events, registered under the mod's namespace as variable-range events.
 */
public final class ModSounds {

  /**
   * Boiler firebox burning.
   */
  public static final RegEntry<SoundEvent> BOILER_BURN = register("machine.boiler_burn");
  /**
   * Boiler venting.
   */
  public static final RegEntry<SoundEvent> BOILER_VENT = register("machine.boiler_vent");
  /**
   * Steam engine running.
   */
  public static final RegEntry<SoundEvent> STEAM_ENGINE = register("machine.steam_engine");
  /**
   * Turbine running.
   */
  public static final RegEntry<SoundEvent> TURBINE = register("machine.turbine");
  /**
   * Cooling tower running.
   */
  public static final RegEntry<SoundEvent> COOLING_TOWER = register("machine.cooling_tower");
  /**
   * Electrolysis running.
   */
  public static final RegEntry<SoundEvent> ELECTROLYSIS = register("machine.electrolysis");
  /**
   * Coolant circulation pump.
   */
  public static final RegEntry<SoundEvent> COOLANT_PUMP = register("reactor.coolant_pump");
  /**
   * Centrifuge running.
   */
  public static final RegEntry<SoundEvent> CENTRIFUGE = register("machine.centrifuge");
  /**
   * Rotor crash.
   */
  public static final RegEntry<SoundEvent> ROTOR_CRASH = register("machine.rotor_crash");

  /**
   * Reactor alarm.
   */
  public static final RegEntry<SoundEvent> REACTOR_ALARM = register("reactor.alarm");
  /**
   * Emergency shutdown.
   */
  public static final RegEntry<SoundEvent> SCRAM = register("reactor.scram");
  /**
   * Control rod drive moving.
   */
  public static final RegEntry<SoundEvent> ROD_DRIVE = register("reactor.rod_drive");
  /**
   * The Geiger counter's click.
   */
  public static final RegEntry<SoundEvent> GEIGER_CLICK = register("item.geiger_click");

  private ModSounds() {
  }

  private static RegEntry<SoundEvent> register(String name) {
    // Variable-range events make the hearing distance scale with the volume the sound is played
    // at.
    return dev.criticality.platform.Registration.register(
      Registries.SOUND_EVENT,
      name,
      () -> SoundEvent.createVariableRangeEvent(Criticality.id(name)));
  }

  /**
   * Force class loading (static initialisers registering).
   */
  public static void bootstrap() {
  }
}
