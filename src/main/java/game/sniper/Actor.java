/*
 * Places a game object in the 3D scene and moves it along a keyframe path. init stores kind,
 * variant, scale, yaw and the scene targets, then buildByKind creates the meshes, bounding boxes
 * and user objects for kinds 1, 2 and 3; kind 4 builds none. setPath must run before update,
 * because update reads path and moves the actor between keyframes fromIndex and toIndex by elapsed
 * game time. Each mesh carries a HitCounter, TickCounter or TimedEffect as its user object, tagged
 * with the team id.
 */
package game.sniper;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

// Clase Actor
public class Actor {
	// Identificador del actor
	private int teamId;
	// Tipo
	protected int kind;
	// Variante
	protected int variant;

	// Recorridos predefinidos
	public static final Keyframe[][] keyframeTable = new Keyframe[][] {
			{ new Keyframe(0.78f, 0.0f, 0.88f, 160.0f, 0.0f, 0),
					new Keyframe(1.24f, 0.0f, -0.35f, 160.0f, 0.0f, 12000), new Keyframe(1.24f, 0.0f, -0.35f, -94.0f, 0.0f, 12000),
					new Keyframe(-0.74f, 0.0f, -0.45f, -90.0f, 0.0f, 12000), new Keyframe(-0.74f, 0.0f, -0.45f, 40.0f, 0.0f, 12000),
					new Keyframe(-0.22f, 0.0f, 0.16f, 40.0f, 0.0f, 12000), new Keyframe(-0.22f, 0.0f, 0.16f, 110.0f, 0.0f, 12000),
					new Keyframe(1.24f, 0.0f, -0.35f, 110.0f, 0.0f, 12000) },
			{ new Keyframe(5.05f, 0.0f, -0.76f, -90.0f, 0.0f, 0), new Keyframe(2.24f, 0.0f, -0.77f, -90.0f, 0.0f, 12000),
					new Keyframe(1.88f, 0.0f, -0.7f, -3.0f, 0.0f, 8000), new Keyframe(1.99f, 0.0f, -0.42f, 90.0f, 0.0f, 8000),
					new Keyframe(3.57f, 0.0f, -0.44f, 90.0f, 0.0f, 8000), new Keyframe(3.67f, 0.0f, -0.58f, -180.0f, 0.0f, 8000),
					new Keyframe(3.57f, 0.0f, -0.79f, -90.0f, 0.0f, 8000) },
			{ new Keyframe(2.2f, 0.0f, -1.21f, -91.0f, 0.0f, 0), new Keyframe(-1.0f, 0.0f, -1.08f, 38.0f, 0.0f, 12000),
					new Keyframe(-1.0f, 0.0f, -1.08f, 38.0f, 0.0f, 4000), new Keyframe(-0.83f, 0.0f, 0.93f, 133.0f, 0.0f, 12000),
					new Keyframe(-0.83f, 0.0f, 0.93f, 45.0f, 0.0f, 4000), new Keyframe(1.19f, 0.0f, 0.91f, -126.0f, 0.0f, 12000),
					new Keyframe(1.19f, 0.0f, 0.91f, -146.0f, 0.0f, 4000), new Keyframe(1.2f, 0.0f, -1.17f, -1.0f, 0.0f, 12000),
					new Keyframe(1.2f, 0.0f, -1.17f, -1.0f, 0.0f, 12000) },
			{ new Keyframe(-3.26f, 0.12f, -0.48f, 90.0f, 0.0f, 0), new Keyframe(-3.26f, 0.8f, -0.73f, 90.0f, 0.0f, 8000),
					new Keyframe(-0.85f, 0.49f, -0.77f, 90.0f, 0.0f, 12000), new Keyframe(-0.85f, 0.49f, -0.77f, 135.0f, 0.0f, 12000),
					new Keyframe(0.37f, 1.7f, -2.45f, -20.0f, 0.0f, 8000), new Keyframe(0.52f, 0.84f, -2.5f, 16.0f, 0.0f, 8000),
					new Keyframe(-0.6f, 0.47f, -2.18f, 60.0f, 0.0f, 12000), new Keyframe(-1.22f, 0.84f, -1.6f, 85.0f, 0.0f, 12000),
					new Keyframe(-1.22f, 0.84f, -1.6f, 85.0f, 0.0f, 12000), }, };
	// Estado
	private int state;
	// Escala
	private float scale;
	// Inicio del tramo actual
	protected long nextTime;
	// Índice de origen
	protected int fromIndex;
	// Índice de destino
	protected int toIndex;
	// Índice de retorno
	protected int lastIndex;
	// Fase de oscilación
	private float phase;
	// Duración del tramo
	protected long frameDuration;
	// Animación atrás y adelante
	protected boolean pingPong;
	// Dirección
	protected int direction;
	// Padre
	protected Actor parent;
	// Hermano
	protected Actor sibling;
	// Rotación
	protected float yaw;
	// Posición
	protected Vector3 position;
	// Animación de Sprite
	protected AnimatedSprite animator;
	// Grupo raíz
	protected Group rootGroup;
	// Mundo
	protected World world;
	// Malla
	protected Mesh[] meshes;
	// Caja delimitadora
	protected BoundingBox[] parts;
	// Recorrido
	protected Keyframe[] path;

	/**
	 * Only the team id is set here; the actor has no meshes, boxes or path until init and setPath
	 * are called.
	 */
	public Actor(int teamId) {
		this.teamId = teamId;
	}

	// Liberar Memoria
	public final void release() {
		// Drops the scene, path and link references, but position, kind and indexes stay; update
		// or hideMeshes on a released actor would fail on the null meshes array.
		this.parent = null;
		this.sibling = null;
		this.path = null;
		this.parts = null;
		this.animator = null;
		this.rootGroup = null;
		this.world = null;
		this.meshes = null;
		System.gc();
	}

	// Definir Estado
	public final void setState(int state) {
		// Stored only for callers; no method of Actor branches on it.
		this.state = state;
	}

	// Obtener Estado
	public final int getState() {
		return this.state;
	}

	// Animación
	public final void setPingPong(boolean pingPong) {
		this.pingPong = pingPong;
		// Direction goes back to forward, so each new ping-pong run first walks toward the end of
		// the path.
		this.direction = 1;
	}

	// Init
	public final void init(int kind, int variant, float x, float y, float z, float scale, float yaw, Group group, World world) {
		// All fields are set before buildByKind, which reads position, scale, yaw, rootGroup and
		// world.
		this.kind = kind;
		this.variant = variant;
		this.scale = scale;
		this.yaw = yaw;
		this.rootGroup = group;
		this.world = world;
		if (this.kind == 1) {
			// Kind 1 is lowered by 1.875 before the position is stored, so its sprite and bounding
			// box are both built at the shifted height.
			y -= 1.875F;
		}

		this.position = new Vector3(x, y, z);
		this.buildByKind();
	}

	// Ocultar las Mallas
	public final void hideMeshes() {
		// For kind 3 variants 30 to 33, meshes is the shared GameScene.meshes array; this method
		// leaves those visible, while hideAllMeshes hides them for any kind.
		if (this.kind == 3) {
			return;
		}
		for (int i = 0; i < this.meshes.length; ++i) {
			SniperMIDlet.setMeshFlags(false, false, this.meshes[i]);
		}
	}

	// Ocultar todas las mallas
	public final void hideAllMeshes() {
		for (int i = 0; i < this.meshes.length; ++i) {
			SniperMIDlet.setMeshFlags(false, false, this.meshes[i]);
		}
	}

	// Restablecer Animación
	private final void resetAnimation() {
		// Called only from buildAnimatedPart, so kind 2 sprites start at frame 0 and already
		// playing.
		this.animator.setFrame(0);
		this.animator.setActive(true);
	}

	//Detener Animación
	public final void stopAnimation() {
		// animator is created only by the kind 1 and kind 2 builders; for those kinds mesh 0 is
		// the sprite mesh, which is hidden here as well.
		this.animator.setActive(false);
		this.animator.reset();
		SniperMIDlet.setMeshFlags(false, false, this.meshes[0]);
	}

	// Obtener Position
	public final Vector3 getPosition() {
		// Returns the live vector rather than a copy; update overwrites its coordinates every
		// call, so a caller holding it sees it move.
		return this.position;
	}

	// Índice final del recorrido según la dirección
	private final int getEndIndex() {
		// When moving forward, or when not in ping-pong mode, a leg ends at the last keyframe;
		// when moving backward in ping-pong mode it ends at lastIndex. Example: 8 keyframes with
		// lastIndex 1 give 7 forward and 1 backward.
		if (this.pingPong) {
			switch (this.direction) {
			case 1:
				return this.path.length - 1;
			case -1:
				return this.lastIndex;
			default:
				break;
			}
		}
		return this.path.length - 1;
	}

	// Invertir Dirección
	private final void reverseDirection() {
		// Ping-pong flips between 1 and -1; a looping path always keeps direction 1.
		this.direction = this.pingPong ? this.direction * -1 : 1;
	}

	// Determinar el siguiente índice
	private final void resolveNextIndex() {
		// Chooses the target after an end is reached, and runs before reverseDirection, so it sees
		// the direction of the leg just finished. With 8 keyframes, ping-pong forward turns back
		// to 6, ping-pong backward heads to 1, and looping jumps to lastIndex.
		if (this.pingPong) {
			switch (this.direction) {
			case 1:
				this.toIndex = this.path.length - 1 - 1;
				break;
			case -1:
				this.toIndex = 1;
				break;
			default:
				break;
			}
		} else {
			this.toIndex = this.lastIndex;
		}
	}

	// Update
	public final void update() {
		// phase grows by 0.1 per call, not by time, and only feeds the bob for kind 3 variant 33.
		this.phase += 0.1F;
		long currentTime = GameScene.getTime();
		// Fraction of the current leg elapsed. Example: nextTime 1000, now 7000, frameDuration
		// 12000 gives 0.5.
		float progress = (float) (currentTime - this.nextTime) * 1.0F / ((float) this.frameDuration * 1.0F);
		// On finishing a leg the old target becomes the start. nextTime is reset to the current
		// time rather than to the leg's planned end, so overshoot is dropped, and at most one
		// keyframe is passed per call however late the call is.
		if (progress >= 1.0F) {
			this.fromIndex = this.toIndex;
			if (this.toIndex == this.getEndIndex()) {
				this.resolveNextIndex();
				this.reverseDirection();
				if (this.kind == 4) {
					// Espera aleatoria antes de repetir el recorrido
					this.nextTime = currentTime + MathUtil.randomInt(3000, 10000);
				} else {
					// Kinds other than 4 start the next leg at once.
					this.nextTime = currentTime;
				}
			} else {
				this.nextTime = currentTime;
				this.toIndex += this.direction;
			}

			// Each keyframe's duration is the time taken to reach it, so the duration is read from
			// the new destination.
			this.frameDuration = this.path[this.toIndex].getDuration();
			// Resetting to 0 places the actor exactly on the keyframe it just reached for this
			// call.
			progress = 0.0F;
		}

		// Passes the previous position and yaw negated, with the same scale, before they are
		// overwritten below; applyTransform then passes the new values, so the two calls bracket
		// every move.
		for (int i = 0; i < this.meshes.length; ++i) {
			SniperMIDlet.transformMesh(-this.position.getX(), -this.position.getY(), -this.position.getZ(), this.scale, -this.yaw, this.meshes[i]);
		}

		// x, y, z and yaw each come from MathUtil.lerp between the fromIndex and toIndex keyframes
		// at the same progress.
		this.position.setX(MathUtil.lerp(this.path[this.fromIndex].getX(), this.path[this.toIndex].getX(), progress));
		if (this.kind == 3 && this.variant == 33) {
			// The bob is sin(phase)/50, so it stays within ±0.02 and repeats about every 63
			// updates, since 2π/0.1 ≈ 62.8.
			float bobble = (float) Math.sin((double) this.phase) / 50.0F;
			this.position.setY(MathUtil.lerp(this.path[this.fromIndex].getY(), this.path[this.toIndex].getY(), progress) + bobble);
		} else {
			this.position.setY(MathUtil.lerp(this.path[this.fromIndex].getY(), this.path[this.toIndex].getY(), progress));
		}

		this.position.setZ(MathUtil.lerp(this.path[this.fromIndex].getZ(), this.path[this.toIndex].getZ(), progress));
		this.yaw = MathUtil.lerp(this.path[this.fromIndex].getYaw(), this.path[this.toIndex].getYaw(), progress);
		// Runs after all four values are updated, so every mesh gets one consistent pose.
		this.applyTransform();
	}

	// Aplicar Transformación
	private final void applyTransform() {
		// Uses the current position, scale and yaw for every mesh; update pairs it with the
		// negated call.
		for (int i = 0; i < this.meshes.length; ++i) {
			SniperMIDlet.transformMesh(this.position.getX(), this.position.getY(), this.position.getZ(), this.scale, this.yaw, this.meshes[i]);
		}

	}

	// Obtener Parte
	public final BoundingBox getPart(int index) {
		// parts exists only for kinds 1 to 3, so for kind 4 this throws on the null array, as it
		// does for an index outside the array.
		return this.parts[index];
	}

	// Obtener Tipo
	public final int getKind() {
		return this.kind;
	}

	// Obtener Variante
	public final int getVariant() {
		return this.variant;
	}

	// Asigna Mallas
	private final void allocateMeshes(int count) {
		// A count of zero or less changes nothing. The first call creates meshes and, for kinds 1
		// to 3, a parts array of the same size. A later call with a different count replaces both
		// and drops the old entries, while the same count keeps the existing arrays and their
		// contents.
		if (count > 0) {
			if (this.meshes == null) {
				this.meshes = new Mesh[count];
				switch (this.kind) {
				case 1:
				case 2:
				case 3:
					this.parts = new BoundingBox[count];
					break;
				default:
					this.parts = null;
					break;
				}
			} else if (count != this.meshes.length) {
				this.parts = null;
				this.meshes = null;
				this.meshes = new Mesh[count];
				switch (this.kind) {
				case 1:
				case 2:
				case 3:
					this.parts = new BoundingBox[count];
					break;
				default:
					this.parts = null;
					break;
				}
			}

		}

	}

	// Crear Tipo
	private final void buildByKind() {
		// Kind 4 and unknown kinds create no meshes, boxes or animator.
		switch (this.kind) {
		case 1:
			this.buildSinglePart();
			break;
		case 2:
			this.buildAnimatedPart();
			break;
		case 3:
			this.buildSegmented();
			break;
		case 4:
			break;
		default:
			break;
		}

	}

	// Crear piezas segmentadas
	private final void buildSegmented() {
		// Forces forward looping motion, so setPingPong only takes effect when it is called after
		// init.
		this.direction = 1;
		this.pingPong = false;
		Object3D target;
		TimedEffect indexedEffect;
		TimedEffect plainEffect;
		int i;
		switch (this.variant) {
		case 30:
			int[] ids30 = new int[] { 70, 71, 72, 73, 73 };
			// The shared GameScene.meshes array is used directly, so the transforms and user
			// objects set here land on those shared meshes; ids30 has 5 entries, so more than 5
			// meshes would overrun it.
			this.meshes = GameScene.meshes;
			this.parts = new BoundingBox[this.meshes.length];
			int partIndex30 = 0;

			for (i = 0; i < this.meshes.length; ++i) {
				SniperMIDlet.transformMesh(this.position.getX(), this.position.getY(), this.position.getZ(), this.scale, this.yaw, this.meshes[i]);
				SniperMIDlet.setMeshFlags(true, true, this.meshes[i]);
				// Ids other than 72 and 73 get duration 2 with index -1; 72 gets duration 4 and 73
				// gets duration 2, each taking the next part index, which counts only 72 and 73
				// meshes. For {70,71,72,73,73} the indexes are -1, -1, 0, 1, 2.
				if (ids30[i] != 72 && ids30[i] != 73) {
					target = (Object3D) this.meshes[i];
					plainEffect = new TimedEffect(this.teamId, ids30[i], 2, -1);
					target.setUserObject(plainEffect);
				} else {
					if (ids30[i] == 72) {
						target = (Object3D) this.meshes[i];
						indexedEffect = new TimedEffect(this.teamId, ids30[i], 4, partIndex30);
						target.setUserObject(indexedEffect);
					} else {
						target = (Object3D) this.meshes[i];
						indexedEffect = new TimedEffect(this.teamId, ids30[i], 2, partIndex30);
						target.setUserObject(indexedEffect);
					}

					++partIndex30;
				}

				// Each box is taken from the mesh after it is transformed, at the actor's position
				// and yaw; update never rebuilds parts, so the boxes keep the build-time pose.
				this.parts[i] = BoundingBox.fromMesh(this.meshes[i], this.position.getX(), this.position.getY(), this.position.getZ(), this.yaw);
			}
			break;
		case 31:
			// Indexes for this list are -1, -1, 0, 1, 2, 3 with durations 2, 2, 4, 4, 2, 4.
			int[] ids31 = new int[] { 70, 71, 72, 72, 73, 72 };
			this.meshes = GameScene.meshes;
			this.parts = new BoundingBox[this.meshes.length];
			int partIndex31 = 0;

			for (i = 0; i < this.meshes.length; ++i) {
				SniperMIDlet.transformMesh(this.position.getX(), this.position.getY(), this.position.getZ(), this.scale, this.yaw, this.meshes[i]);
				SniperMIDlet.setMeshFlags(true, true, this.meshes[i]);
				if (ids31[i] != 72 && ids31[i] != 73) {
					target = (Object3D) this.meshes[i];
					plainEffect = new TimedEffect(this.teamId, ids31[i], 2, -1);
					target.setUserObject(plainEffect);
				} else {
					if (ids31[i] == 72) {
						target = (Object3D) this.meshes[i];
						indexedEffect = new TimedEffect(this.teamId, ids31[i], 4, partIndex31);
						target.setUserObject(indexedEffect);
					} else {
						target = (Object3D) this.meshes[i];
						indexedEffect = new TimedEffect(this.teamId, ids31[i], 2, partIndex31);
						target.setUserObject(indexedEffect);
					}

					++partIndex31;
				}

				this.parts[i] = BoundingBox.fromMesh(this.meshes[i], this.position.getX(), this.position.getY(), this.position.getZ(), this.yaw);
			}
			break;
		case 32:
			// Indexes are -1, -1, 0, 1, 2, 3 with durations 2, 2, 2, 2, 4, 4.
			int[] ids32 = new int[] { 70, 71, 73, 73, 72, 72 };
			this.meshes = GameScene.meshes;
			this.parts = new BoundingBox[this.meshes.length];
			int partIndex32 = 0;

			for (i = 0; i < this.meshes.length; ++i) {
				SniperMIDlet.transformMesh(this.position.getX(), this.position.getY(), this.position.getZ(), this.scale, this.yaw, this.meshes[i]);
				SniperMIDlet.setMeshFlags(true, true, this.meshes[i]);
				if (ids32[i] != 72 && ids32[i] != 73) {
					target = (Object3D) this.meshes[i];
					plainEffect = new TimedEffect(this.teamId, ids32[i], 2, -1);
					target.setUserObject(plainEffect);
				} else {
					if (ids32[i] == 72) {
						target = (Object3D) this.meshes[i];
						indexedEffect = new TimedEffect(this.teamId, ids32[i], 4, partIndex32);
						target.setUserObject(indexedEffect);
					} else {
						target = (Object3D) this.meshes[i];
						indexedEffect = new TimedEffect(this.teamId, ids32[i], 2, partIndex32);
						target.setUserObject(indexedEffect);
					}

					++partIndex32;
				}

				this.parts[i] = BoundingBox.fromMesh(this.meshes[i], this.position.getX(), this.position.getY(), this.position.getZ(), this.yaw);
			}
			break;
		case 33:
			// Same id list as variant 32; this variant differs only by the vertical bob in update.
			int[] ids33 = new int[] { 70, 71, 73, 73, 72, 72 };
			this.meshes = GameScene.meshes;
			this.parts = new BoundingBox[this.meshes.length];
			int partIndex33 = 0;

			for (i = 0; i < this.meshes.length; ++i) {
				SniperMIDlet.transformMesh(this.position.getX(), this.position.getY(), this.position.getZ(), this.scale, this.yaw, this.meshes[i]);
				SniperMIDlet.setMeshFlags(true, true, this.meshes[i]);
				if (ids33[i] != 72 && ids33[i] != 73) {
					target = (Object3D) this.meshes[i];
					plainEffect = new TimedEffect(this.teamId, ids33[i], 2, -1);
					target.setUserObject(plainEffect);
				} else {
					if (ids33[i] == 72) {
						target = (Object3D) this.meshes[i];
						indexedEffect = new TimedEffect(this.teamId, ids33[i], 4, partIndex33);
						target.setUserObject(indexedEffect);
					} else {
						target = (Object3D) this.meshes[i];
						indexedEffect = new TimedEffect(this.teamId, ids33[i], 2, partIndex33);
						target.setUserObject(indexedEffect);
					}

					++partIndex33;
				}

				this.parts[i] = BoundingBox.fromMesh(this.meshes[i], this.position.getX(), this.position.getY(), this.position.getZ(), this.yaw);
			}
			break;
		default:
			break;
		}

	}

	// Asignar Recorrido
	public final void setPath(Keyframe[] path, int lastIndex) {
		// Travel starts on the leg from keyframe 0 to 1 at the current time and lasts keyframe
		// 1's duration, so a path needs at least two keyframes. lastIndex is where looping returns
		// and where backward ping-pong stops.
		this.path = path;
		this.lastIndex = lastIndex;
		this.fromIndex = 0;
		this.toIndex = 1;
		this.nextTime = GameScene.getTime();
		this.frameDuration = path[this.toIndex].getDuration();
	}

	// Crear pieza única con contador de impactos
	private final void buildSinglePart() {
		// One slot is reserved, so meshes[0] and parts[0] exist. Variant must be 50 to 53: these
		// choose textures 0 to 3 and a HitCounter built with the same code, and any other variant
		// leaves animator null for the call below.
		this.allocateMeshes(1);
		HitCounter counter;
		switch (this.variant) {
		case 50:
			this.animator = new AnimatedSprite(GameScene.textures[0], this.rootGroup, 15.0F, 0.5F, true);
			this.meshes[0] = this.animator.getMesh();
			counter = new HitCounter(this.teamId, 50);
			this.meshes[0].setUserObject(counter);
			break;
		case 51:
			this.animator = new AnimatedSprite(GameScene.textures[1], this.rootGroup, 15.0F, 0.5F, true);
			this.meshes[0] = this.animator.getMesh();
			counter = new HitCounter(this.teamId, 51);
			this.meshes[0].setUserObject(counter);
			break;
		case 52:
			this.animator = new AnimatedSprite(GameScene.textures[2], this.rootGroup, 15.0F, 0.5F, true);
			this.meshes[0] = this.animator.getMesh();
			counter = new HitCounter(this.teamId, 52);
			this.meshes[0].setUserObject(counter);
			break;
		case 53:
			this.animator = new AnimatedSprite(GameScene.textures[3], this.rootGroup, 15.0F, 0.5F, true);
			this.meshes[0] = this.animator.getMesh();
			counter = new HitCounter(this.teamId, 53);
			this.meshes[0].setUserObject(counter);
			break;
		default:
			break;
		}

		this.animator.setPosition(this.position.getX(), this.position.getY(), this.position.getZ());
		// The box centre is raised by the sprite's half size, unlike the segmented boxes, which
		// use the actor's y as it is.
		this.parts[0] = BoundingBox.fromMesh(this.meshes[0], this.position.getX(), this.position.getY() + this.animator.getHalfSize(), this.position.getZ(),
				this.yaw);
		// The mesh is added to world directly, while rootGroup is only handed to AnimatedSprite.
		this.world.addChild(this.meshes[0]);
	}

	// Crear pieza animada
	private final void buildAnimatedPart() {
		// Size 5 and factor 1.0 differ from the 15 and 0.5 used for kind 1; variants 60 to 63 map
		// to textures 7, 9, 10 and 8, in that order.
		this.allocateMeshes(1);
		float size = 5.0F;
		TickCounter counter;
		switch (this.variant) {
		case 60:
			this.animator = new AnimatedSprite(GameScene.textures[7], this.rootGroup, size, 1.0F, true);
			this.meshes[0] = this.animator.getMesh();
			counter = new TickCounter(this.teamId);
			this.meshes[0].setUserObject(counter);
			break;
		case 61:
			this.animator = new AnimatedSprite(GameScene.textures[9], this.rootGroup, size, 1.0F, true);
			this.meshes[0] = this.animator.getMesh();
			counter = new TickCounter(this.teamId);
			this.meshes[0].setUserObject(counter);
			break;
		case 62:
			this.animator = new AnimatedSprite(GameScene.textures[10], this.rootGroup, size, 1.0F, true);
			this.meshes[0] = this.animator.getMesh();
			counter = new TickCounter(this.teamId);
			this.meshes[0].setUserObject(counter);
			break;
		case 63:
			this.animator = new AnimatedSprite(GameScene.textures[8], this.rootGroup, size, 1.0F, true);
			this.meshes[0] = this.animator.getMesh();
			counter = new TickCounter(this.teamId);
			this.meshes[0].setUserObject(counter);
			break;
		default:
			break;
		}

		// Only kind 2 resets its sprite after building; kind 1 leaves it as AnimatedSprite created
		// it.
		this.resetAnimation();
		this.animator.setPosition(this.position.getX(), this.position.getY(), this.position.getZ());
		this.parts[0] = BoundingBox.fromMesh(this.meshes[0], this.position.getX(), this.position.getY() + this.animator.getHalfSize(), this.position.getZ(),
				this.yaw);
		this.world.addChild(this.meshes[0]);
	}

	// Obtener Animación
	public final AnimatedSprite getAnimator() {
		// null for kinds other than 1 and 2.
		return this.animator;
	}

	// Obtener Padre
	public final Actor getParent() {
		return this.parent;
	}

	// Obtener Hermano
	public final Actor getSibling() {
		return this.sibling;
	}

	// Definir Padre
	public final void setParent(Actor parent) {
		// Actor only stores this link; release clears it together with sibling.
		this.parent = parent;
	}

	// Definir Hermano
	public final void setSibling(Actor sibling) {
		this.sibling = sibling;
	}
}
