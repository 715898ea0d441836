package dalleto.enchantments;
import dalleto.procedures.TestProcedure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "deep_lucky_block")
public final class WeaponVfxServerListener {
	// Void-Partikelfarben: kristallblau und invertiert orange.
	private static final DustParticleOptions VOID_DUST =
			new DustParticleOptions(new Vector3f(0.5F, 0.83F, 0.91F), 1.25F);
	private static final DustParticleOptions VOID_DUST_INVERT =
			new DustParticleOptions(new Vector3f(1.0F, 0.6F, 0.29F), 1.55F);

	// ===================== Drachenprisma =====================
	private static void applyDragonPrismGameplay(LivingEntity attacker, LivingEntity target, ServerLevel level, float weaponDamage) {
		int attackerId = attacker == null ? -1 : attacker.getId();
		int now = TestProcedure.currentTick(level);
		double ox = target.getX();
		double oy = target.getY() + target.getBbHeight() * 0.55D;
		double oz = target.getZ();
		float base = Math.max(1.5F, weaponDamage * 0.88F);
		// Marks end 210 game ticks after the cast.
		long markEnd = level.getGameTime() + 190L + 20L;
		int targetId = target.getId();
		// Solo is decided once at the cast, from fewer than three victims, and holds for every
		// later step even if the crowd changes.
		boolean solo = voidVictims(level, ox, oy, oz, 6.5D, 3.0D, attackerId).size() < 3;
		// Vorlauf: drei absteigende Kristalltoene ueber dem Ziel
		for(int k=0;k<3;k++){
			// The counter is copied because a lambda may capture only effectively final locals.
			int step=k;
			TestProcedure.schedule(level,now+4+step*6,()->{
				level.playSound(null,ox,oy+2.0D-step*0.7D,oz,SoundEvents.AMETHYST_BLOCK_PLACE,SoundSource.PLAYERS,0.55F,0.6F+step*0.16F);
				PixelFx.send(level,VOID_DUST,ox,oy+2.2D-step*0.7D,oz,10,0.5D,0.2D,0.5D,0.02D);
			});
		}
		// Initialzuendung
		TestProcedure.schedule(level,now+42,()->{
			level.playSound(null,ox,oy,oz,SoundEvents.BEACON_POWER_SELECT,SoundSource.PLAYERS,0.8F,1.35F);
			PixelFx.send(level,ParticleTypes.END_ROD,ox,oy,oz,26,0.35D,0.35D,0.35D,0.08D);
		});
		// Sieben Strahlen im Abstand von 9 Ticks: in der Gruppe wechselt das Ziel reihum,
		// solo bleibt es beim urspruenglichen Ziel.
		for(int b=0;b<7;b++){
			int beam=b;
			TestProcedure.schedule(level,now+62+beam*9,()->{
				List<LivingEntity> victims=voidVictims(level,ox,oy,oz,6.5D,3.0D,attackerId);
				LivingEntity hit;
				// If the original target is gone or dead, the first current victim takes the beam.
				// With no one left, the beam does nothing.
				if(solo||victims.isEmpty()){
					Entity found=level.getEntity(targetId);
					hit=found instanceof LivingEntity le&&le.isAlive()?le:(victims.isEmpty()?null:victims.get(0));
				}else{
					// Victims are queried again for every beam, so the beam index modulo the
					// current count picks the target.
					hit=victims.get(beam%victims.size());
				}
				if(hit==null)return;
				voidGrip(hit,14,true,true);
				// Example: weapon damage 10 gives base 8.8, so a solo beam deals about 4.05 and a
				// group beam about 5.46. Below about 1.7 weapon damage the floor of 1.5 applies.
				float amount=base*(solo?0.46F:0.62F);
				voidHurt(level,attackerId,hit,amount);
				hit.addEffect(new MobEffectInstance(MobEffects.GLOWING,120,0,true,false));
				addVoidMark(level,hit,1,attackerId,base*0.26F,markEnd);
				PixelFx.send(level,VOID_DUST,hit.getX(),hit.getY()+hit.getBbHeight()*0.6D,hit.getZ(),16,0.18D,0.26D,0.18D,0.09D);
				PixelFx.send(level,ParticleTypes.END_ROD,hit.getX(),hit.getY()+hit.getBbHeight()*0.6D,hit.getZ(),8,0.22D,0.3D,0.22D,0.06D);
				level.playSound(null,hit.getX(),hit.getY(),hit.getZ(),SoundEvents.ANVIL_LAND,SoundSource.PLAYERS,0.34F,1.45F+beam*0.05F);
				level.playSound(null,hit.getX(),hit.getY(),hit.getZ(),SoundEvents.AMETHYST_BLOCK_CHIME,SoundSource.PLAYERS,0.34F,0.95F+beam*0.07F);
			});
		}
		// Abschluss: Schwaeche fuer alle im Umkreis, Tempo fuer den Angreifer.
		TestProcedure.schedule(level,now+150,()->{
			level.playSound(null,ox,oy,oz,SoundEvents.AMETHYST_BLOCK_BREAK,SoundSource.PLAYERS,0.95F,0.7F);
			PixelFx.send(level,VOID_DUST,ox,oy,oz,34,0.8D,0.8D,0.8D,0.14D);
			for(LivingEntity victim:voidVictims(level,ox,oy,oz,6.5D,3.0D,attackerId)){
				victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,120,1,true,false));
			}
			// This runs 150 ticks after the cast, so the attacker is checked again.
			if(attacker!=null&&attacker.isAlive())attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED,80,0,true,true));
		});
		// Ausklang: kurzer, starker Void-Ring
		TestProcedure.schedule(level,now+170,()->{
			level.playSound(null,ox,oy,oz,SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),SoundSource.PLAYERS,0.9F,0.85F);
			// ox and oz are fixed at the cast, but this height reads the target's current Y.
			PixelFx.send(level,VOID_DUST_INVERT,ox,target.getY()+0.2D,oz,40,2.0D,0.25D,2.0D,0.05D);
			for(LivingEntity victim:voidVictims(level,ox,oy,oz,4.4D,2.6D,attackerId)){
				voidHurt(level,attackerId,victim,base*0.8F);
				victim.addEffect(new MobEffectInstance(MobEffects.LEVITATION,30,0,true,true));
				addVoidMark(level,victim,1,attackerId,base*0.28F,markEnd);
			}
		});
	}

	// ===================== Nullriss =====================
	private static void applyNullRiftGameplay(LivingEntity attacker, LivingEntity target, ServerLevel level, float weaponDamage) {
		int attackerId = attacker == null ? -1 : attacker.getId();
		int now = TestProcedure.currentTick(level);
		double ox = target.getX();
		double oy = target.getY() + target.getBbHeight() * 0.5D;
		double oz = target.getZ();
		float base = Math.max(1.2F, weaponDamage * 0.76F);
		long markEnd = level.getGameTime() + 170L + 20L;
		// Korridor-Richtung: senkrecht zur Angriffsrichtung, daran entlang laufen die Risse.
		double rawX = attacker == null ? 1.0D : target.getX() - attacker.getX();
		double rawZ = attacker == null ? 0.0D : target.getZ() - attacker.getZ();
		double rawLen = Math.sqrt(rawX * rawX + rawZ * rawZ);
		// A null attacker, or one on the target's XZ position, gives no usable direction, so X is
		// used and the corridor runs along Z.
		if (rawLen < 0.001D) {
			rawX = 1.0D;
			rawZ = 0.0D;
			rawLen = 1.0D;
		}
		// Rotating the attack direction by 90 degrees in the XZ plane gives the corridor axis as a
		// unit vector. Example: raw (3, 4) has length 5 and gives axis (-0.8, 0.6).
		double axX = -rawZ / rawLen;
		double axZ = rawX / rawLen;
		// Solo means at most one entity in the corridor at the cast, and it is not checked again.
		boolean solo = voidCorridor(level, ox, oy, oz, axX, axZ, 9.0D, 1.6D, attackerId).size() <= 1;
		TestProcedure.schedule(level,now+2,()->level.playSound(null,ox,oy,oz,SoundEvents.GLASS_BREAK,SoundSource.PLAYERS,0.35F,1.8F));
		TestProcedure.schedule(level,now+14,()->{
			level.playSound(null,ox,oy,oz,SoundEvents.ENDERMAN_TELEPORT,SoundSource.PLAYERS,0.7F,0.5F);
			PixelFx.send(level,VOID_DUST,ox,oy,oz,22,0.2D,1.4D,0.2D,0.04D);
		});
		// Allein im Korridor: das Ziel wird fuer 70 Ticks festgehalten.
		if (solo) {
			applyMovementHold(target, level.getGameTime() + 70L, false);
			voidGrip(target,70,true,true);
		}
		int first=now+20;
		for(int k=0;k<9;k++){
			int pull=k;
			TestProcedure.schedule(level,first+pull*10,()->{
				List<LivingEntity> victims=voidCorridor(level,ox,oy,oz,axX,axZ,9.0D,1.6D,attackerId);
				for(LivingEntity victim:victims){
					double ddx=victim.getX()-ox;
					double ddz=victim.getZ()-oz;
					// Seitenabstand zur Mittellinie des Korridors.
					double across=ddx*(-axZ)+ddz*axX;
					if(!solo&&Math.abs(across)>0.2D){
						// dir is opposite to the side, so the push pulls toward the centre line,
						// and nobody within 0.2 is pushed. Speed is 0.1 plus 0.14 per block off
						// the line: 1.0 off gives 0.24, and it caps at 0.46 from about 2.57 off.
						double dir=across>0.0D?-1.0D:1.0D;
						double speed=Math.min(0.46D,0.1D+Math.abs(across)*0.14D);
						voidPush(level,victim,-axZ*dir*speed,0.035D,axX*dir*speed);
					}
					voidGrip(victim,12,false,true);
					voidHurt(level,attackerId,victim,base*(solo?0.52F:0.3F));
					// Marks land on pulls 0, 3 and 6.
					if(pull%3==0)addVoidMark(level,victim,1,attackerId,base*0.3F,markEnd);
				}
				level.playSound(null,ox,oy,oz,SoundEvents.AMETHYST_BLOCK_CHIME,SoundSource.PLAYERS,0.3F,0.55F+pull*0.05F);
				for(int s=-1;s<=1;s+=2){
					PixelFx.send(level,VOID_DUST,ox+axX*2.6D*s,target.getY()+0.25D,oz+axZ*2.6D*s,8,0.9D,0.12D,0.9D,0.03D);
				}
			});
		}
		// Blindheit und Uebelkeit fuer alle im Korridor.
		TestProcedure.schedule(level,now+112,()->{
			level.playSound(null,ox,oy,oz,SoundEvents.PORTAL_TRIGGER,SoundSource.PLAYERS,0.55F,1.4F);
			PixelFx.send(level,ParticleTypes.PORTAL,ox,oy,oz,46,0.25D,1.3D,0.25D,0.3D);
			for(LivingEntity victim:voidCorridor(level,ox,oy,oz,axX,axZ,9.0D,1.6D,attackerId)){
				victim.addEffect(new MobEffectInstance(MobEffects.BLINDNESS,60,0,true,false));
				victim.addEffect(new MobEffectInstance(MobEffects.CONFUSION,100,0,true,false));
			}
		});
		// Quittung: Schaden, Marke und Stoss von der Mittellinie weg.
		TestProcedure.schedule(level,now+140,()->{
			level.playSound(null,ox,oy,oz,SoundEvents.ANVIL_LAND,SoundSource.PLAYERS,0.7F,1.55F);
			level.playSound(null,ox,oy,oz,SoundEvents.ENDERMAN_TELEPORT,SoundSource.PLAYERS,0.85F,0.7F);
			PixelFx.send(level,VOID_DUST_INVERT,ox,oy,oz,34,0.35D,1.3D,0.35D,0.16D);
			for(LivingEntity victim:voidCorridor(level,ox,oy,oz,axX,axZ,9.0D,1.6D,attackerId)){
				voidHurt(level,attackerId,victim,base*1.1F);
				addVoidMark(level,victim,2,attackerId,base*0.32F,markEnd);
				double ddx=victim.getX()-ox;
				double ddz=victim.getZ()-oz;
				double across=ddx*(-axZ)+ddz*axX;
				// Here dir follows the side, so the final push drives away from the centre line.
				// Someone exactly on the line goes to the positive side.
				double dir=across>=0.0D?1.0D:-1.0D;
				// Quittungssto\u00df beendet auch einen eventuellen Solo-Halt.
				releaseVoidGrip(victim);
				voidPush(level,victim,-axZ*dir*0.7D,0.3D,axX*dir*0.7D);
			}
			if(attacker!=null&&attacker.isAlive()){
				attacker.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING,120,0,true,true));
			}
		});
	}

	// ===================== Horizonttor =====================
	private static void applyHorizonGateGameplay(LivingEntity attacker, LivingEntity target, ServerLevel level, float weaponDamage) {
		int attackerId = attacker == null ? -1 : attacker.getId();
		int now = TestProcedure.currentTick(level);
		double ox = target.getX();
		double oy = target.getY() + target.getBbHeight() * 0.5D;
		double oz = target.getZ();
		float base = Math.max(1.3F, weaponDamage * 0.8F);
		long markEnd = level.getGameTime() + 180L + 20L;
		boolean solo = voidVictims(level,ox,oy,oz,4.2D,2.8D,attackerId).size()<=1;
		// Aus der Position abgeleiteter Startwinkel fuer die Auswurfrichtungen.
		double seedAng=((long)(ox*31.0D)+(long)(oz*17.0D)&63L)/64.0D*Math.PI*2.0D;
		// Vier Ringimpulse um das Ziel
		for(int k=0;k<4;k++){
			int step=k;
			TestProcedure.schedule(level,now+step*5,()->{
				level.playSound(null,ox,oy,oz,SoundEvents.BEACON_POWER_SELECT,SoundSource.PLAYERS,0.2F+0.06F*step,0.6F+0.12F*step);
				for(int i=0;i<10;i++){
					double ang=(i+step*2.5D)/10.0D*Math.PI*2.0D;
					PixelFx.send(level,VOID_DUST,ox+Math.cos(ang)*2.12D,target.getY()+0.08D,oz+Math.sin(ang)*2.12D,2,0.04D,0.02D,0.04D,0.01D);
				}
			});
		}
		// Portalausbruch: markiert alle nahe der Mitte.
		TestProcedure.schedule(level,now+24,()->{
			level.playSound(null,ox,oy,oz,SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),SoundSource.PLAYERS,0.8F,0.55F);
			PixelFx.send(level,ParticleTypes.PORTAL,ox,oy,oz,52,1.6D,0.8D,1.6D,0.26D);
			for(LivingEntity victim:voidVictims(level,ox,oy,oz,2.4D,2.4D,attackerId)){
				addVoidMark(level,victim,1,attackerId,base*0.26F,markEnd);
			}
		});
		// Alle 2 Ticks: Ziele am Boden im Kreis sinken langsam ein und steigen nach dem Ende
		// des Sogs wieder auf. Die Ausgangshoehe wird beim ersten Greifen festgehalten.
		// Eintrag: {Ausgangshoehe, Einsinkfortschritt 0..1, Tick des letzten Griffs}
		Map<Integer,double[]> swallowed = new HashMap<>();
		Map<Integer,Integer> spatOut = new HashMap<>();
		int sinkEnd = now + 150;
		// 79 tasks, from 16 to 172 ticks in steps of 2. After sinkEnd at 150 only the rising
		// branch runs. These tasks and the ejections share both maps.
		for(int d=16;d<=172;d+=2){
			int at=now+d;
			TestProcedure.schedule(level,at,()->{
				boolean rising = at > sinkEnd;
				if (!rising) {
					for(LivingEntity victim:voidVictims(level,ox,oy,oz,2.9D,3.0D,attackerId)){
						int id=victim.getId();
						Integer grace=spatOut.get(id);
						// An ejected victim is not grabbed again until its grace tick, 26 ticks
						// after its ejection.
						if(grace!=null&&at<grace)continue;
						double[] st=swallowed.get(id);
						if(st==null){
							// Only a victim on the ground starts sinking, and its Y at that moment
							// is the height it is later restored to.
							if(!victim.onGround())continue;
							st=new double[]{victim.getY(),0.0D,at};
							swallowed.put(id,st);
						}
						st[2]=at;
						voidGrip(victim,10,true,true);
					}
				}
				// Iterates over a copy because entries are removed inside the loop.
				for(Integer id:new ArrayList<>(swallowed.keySet())){
					double[] st=swallowed.get(id);
					if(st==null)continue;
					Entity found=level.getEntity(id);
					if(found instanceof LivingEntity body&&body.isAlive()){
						// Nur wer in diesem Tick gegriffen wurde, sinkt weiter; alle anderen steigen auf.
						boolean held=!rising&&st[2]==at;
						// Tasks run every 2 ticks. Sinking adds 1/22 per task, so full depth takes
						// 44 ticks; rising removes 1/11, so full depth clears in 22 ticks.
						st[1]=held?Math.min(1.0D,st[1]+1.0D/22.0D):Math.max(0.0D,st[1]-1.0D/11.0D);
						// Sink depth is eye height minus 0.28, kept within 0..1.35, so the eyes
						// stay above the starting height. Example: eye height 1.62 gives 1.34.
						double cap=Math.min(1.35D,Math.max(0.0D,body.getEyeHeight()-0.28D));
						double deep=cap*st[1];
						body.setPos(body.getX(),st[0]-deep,body.getZ());
						Vec3 motion=body.getDeltaMovement();
						// Vertical motion and fall distance are cleared on every task so the
						// forced height change builds up neither.
						body.setDeltaMovement(motion.x,0.0D,motion.z);
						body.fallDistance=0.0F;
						if(st[1]<=0.0D){
							swallowed.remove(id);
						}else if(st[1]>0.05D&&(at&7)==0){
							PixelFx.send(level,VOID_DUST,body.getX(),st[0]+0.05D,body.getZ(),4,0.3D,0.02D,0.3D,0.01D);
						}
					}else{
						swallowed.remove(id);
					}
				}
			});
		}
		// Sieben Auswuerfe im Abstand von 18 Ticks.
		int first=now+34;
		for(int k=0;k<7;k++){
			final int pass=k;
			TestProcedure.schedule(level,first+pass*18,()->{
				List<LivingEntity> victims=voidVictims(level,ox,oy,oz,3.4D,2.8D,attackerId);
				if(victims.isEmpty())return;
				LivingEntity taken=null;
				double bestGap=Double.MAX_VALUE;
				LivingEntity sinking=null;
				double sinkingGap=Double.MAX_VALUE;
				for(LivingEntity candidate:victims){
					double ddx=candidate.getX()-ox;
					double ddz=candidate.getZ()-oz;
					// Distance from radius 2.12, the same radius as the opening ring.
					double gap=Math.abs(Math.sqrt(ddx*ddx+ddz*ddz)-2.12D);
					double[] progress=swallowed.get(candidate.getId());
					// Only partly sunk victims go to the sinking pool; a fully sunk one, at
					// progress 1, can still be ejected.
					if(progress!=null&&progress[1]<1.0D){
						if(gap<sinkingGap){
							sinkingGap=gap;
							sinking=candidate;
						}
					}else if(gap<bestGap){
						bestGap=gap;
						taken=candidate;
					}
				}
				// Vorrang hat, wer nicht gerade einsinkt und am naechsten am Ring steht;
				// sonst trifft es den Einsinkenden, ohne ihn auszuwerfen.
				boolean eject=taken!=null;
				LivingEntity passenger=eject?taken:sinking;
				if(passenger==null)return;
				if(eject){
					// Removing the entry keeps the sink tasks from moving this victim again.
					double[] held=swallowed.remove(passenger.getId());
					// Vor dem Auswurf auf die Ausgangshoehe zuruecksetzen.
					if(held!=null){
						releaseVoidGrip(passenger);
						passenger.setPos(passenger.getX(),held[0],passenger.getZ());
					}
					// This equals the tick of this pass plus 26.
					spatOut.put(passenger.getId(),now+34+pass*18+26);
					// Solo throws alternate between two opposite directions. In a group the seven
					// passes spread evenly at 2π/7.
					double outAng=solo?seedAng+pass*Math.PI:seedAng+pass*(Math.PI*2.0D/7.0D);
					double throwSpeed=solo?0.52D:0.78D;
					voidPush(level,passenger,Math.cos(outAng)*throwSpeed,solo?0.46D:0.58D,Math.sin(outAng)*throwSpeed);
				}
				voidHurt(level,attackerId,passenger,base*(solo?0.92F:0.45F));
				if(eject)passenger.addEffect(new MobEffectInstance(MobEffects.LEVITATION,solo?18:26,0,true,false));
				// Marks land on passes 0, 2, 4 and 6.
				if(pass%2==0)addVoidMark(level,passenger,1,attackerId,base*0.28F,markEnd);
				level.playSound(null,ox,oy,oz,SoundEvents.ENDERMAN_TELEPORT,SoundSource.PLAYERS,0.55F,0.7F+pass*0.06F);
				PixelFx.send(level,VOID_DUST,ox,oy,oz,14,1.1D,0.6D,1.1D,0.05D);
				PixelFx.send(level,VOID_DUST_INVERT,passenger.getX(),passenger.getY()+passenger.getBbHeight()*0.6D,passenger.getZ(),18,0.3D,0.45D,0.3D,0.12D);
			});
		}
		// Quittungswelle: der Schaden steigt mit der Einsinktiefe.
		TestProcedure.schedule(level,now+150,()->{
			level.playSound(null,ox,oy,oz,SoundEvents.BEACON_DEACTIVATE,SoundSource.PLAYERS,0.75F,0.6F);
			level.playSound(null,ox,oy,oz,SoundEvents.ANVIL_LAND,SoundSource.PLAYERS,0.5F,1.7F);
			PixelFx.send(level,VOID_DUST_INVERT,ox,oy,oz,40,1.2D,0.9D,1.2D,0.18D);
			for(LivingEntity victim:voidVictims(level,ox,oy,oz,3.4D,2.8D,attackerId)){
				double[] st=swallowed.get(victim.getId());
				float deep=st==null?0.0F:(float)st[1];
				// The multiplier runs from 1.25 unsunk to 1.70 fully sunk: base 8 at half depth
				// deals 8 × 1.475 = 11.8.
				voidHurt(level,attackerId,victim,base*(1.25F+0.45F*deep));
				addVoidMark(level,victim,2,attackerId,base*0.32F,markEnd);
			}
		});
		// Freilassen: alle im Kreis auf Ausgangshoehe setzen und nach aussen stossen.
		TestProcedure.schedule(level,now+172,()->{
			boolean any=false;
			for(LivingEntity victim:voidVictims(level,ox,oy,oz,3.4D,2.8D,attackerId)){
				double[] st=swallowed.remove(victim.getId());
				if(st!=null)victim.setPos(victim.getX(),st[0],victim.getZ());
				releaseVoidGrip(victim);
				double ddx=victim.getX()-ox;
				double ddz=victim.getZ()-oz;
				double dist=Math.sqrt(ddx*ddx+ddz*ddz);
				// A victim at the centre has no outward direction, so the seed angle is used.
				if(dist<0.05D){
					ddx=Math.cos(seedAng);
					ddz=Math.sin(seedAng);
					dist=1.0D;
				}
				voidPush(level,victim,ddx/dist*0.82D,0.46D,ddz/dist*0.82D);
				PixelFx.send(level,VOID_DUST_INVERT,victim.getX(),victim.getY()+victim.getBbHeight()*0.4D,victim.getZ(),16,0.28D,0.4D,0.28D,0.1D);
				any=true;
			}
			// Uebrige Eingesunkene ausserhalb des Kreises auf ihre Ausgangshoehe zuruecksetzen.
			for(Integer id:swallowed.keySet()){
				double[] st=swallowed.get(id);
				if(st!=null){
					Entity found=level.getEntity(id);
					if(found instanceof LivingEntity body&&body.isAlive())body.setPos(body.getX(),st[0],body.getZ());
				}
			}
			swallowed.clear();
			if(any)level.playSound(null,ox,oy,oz,SoundEvents.ENDERMAN_TELEPORT,SoundSource.PLAYERS,0.7F,0.55F);
		});
		TestProcedure.schedule(level,now+168,()->{
			if(attacker!=null&&attacker.isAlive()){
				attacker.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING,140,0,true,true));
			}
		});
	}

	// ===================== Kettenkollaps =====================
	private static void applyChainCollapseGameplay(LivingEntity attacker, LivingEntity target, ServerLevel level, float weaponDamage) {
		int attackerId = attacker == null ? -1 : attacker.getId();
		int now = TestProcedure.currentTick(level);
		double oy0 = target.getY() + target.getBbHeight() * 0.5D;
		float base = Math.max(1.3F, weaponDamage * 0.8F);
		long markEnd = level.getGameTime() + 200L + 20L;
		// One set per cast, handed to chainLink for this chain.
		Set<Integer> burned=new HashSet<>();
		chainLink(level,attackerId,attacker,target.getId(),0,now+30,base,markEnd,target.getX(),oy0,target.getZ(),burned);
	}
}
