/*
 * Keeps one shared renderer holding the M3G camera, a list of SceneNode objects and 13 layers of
 * Animator items. init must run first: it fetches Graphics3D, sets up a parallel camera and a
 * depth-only clear, and stores the clip and viewport sizes. renderFrame binds the screen Graphics
 * through render, ticks every layer through update, and always releases the target through
 * endRender. lookAt and setPerspective shape the perspective camera and the cull cone that
 * isVisible tests points against.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public final class Renderer {
	public static int frameIndex;
	public static final Renderer instance;
	private static int viewportHeight;
	private static int viewportWidth;
	private static int viewportY;
	private static int viewportX;
	private static int clipHeight;
	private static int clipWidth;
	private static int clipY;
	private static int clipX;
	/**
	 * Assigned only by init, so init must run before render, resetLights, or any lookAt made while
	 * a target is bound.
	 */
	public static Graphics3D graphics3D;
	/**
	 * True from a successful bindTarget in render until endRender; lookAt reads it to push the new
	 * camera straight to the bound target.
	 */
	private boolean bound;
	private Camera parallelCamera;
	private Transform parallelTransform;
	private Background background;
	private Camera camera;
	private Transform cameraTransform;
	/**
	 * These four vectors are written in place by lookAt and returned by reference from the
	 * getters, so callers see later camera moves.
	 */
	private Vec3 rightAxis;
	private Vec3 upAxis;
	private Vec3 backAxis;
	private Vec3 eyePosition;
	private Object[] nodes;
	private int nodeCount;
	/**
	 * Each of the 13 layers has its own item array and live count; arrays start with room for 8
	 * and are replaced by whatever ArrayUtil.insert returns.
	 */
	private int[] layerCounts;
	private Object[][] layerItems;
	/**
	 * Set together by setPerspective and read by isVisible; all three are 0 until setPerspective
	 * runs.
	 */
	private float cullAngle;
	private float cullSin;
	private float cullCos;
	/**
	 * Shared scratch objects; lookAt and isVisible overwrite them on each call.
	 */
	private static final Pose cameraPose;
	private static final Vec3 tempA;
	private static final Vec3 tempB;

	static {
		frameIndex = 0;
		cameraPose = new Pose();
		tempA = new Vec3();
		tempB = new Vec3();
		instance = new Renderer();
	}

	private Renderer() {
		this.nodes = new Object[8];
		this.rightAxis = new Vec3();
		this.upAxis = new Vec3();
		this.backAxis = new Vec3();
		this.eyePosition = new Vec3();
		this.background = new Background();
		this.camera = new Camera();
		this.cameraTransform = new Transform();
		this.parallelCamera = new Camera();
		this.parallelTransform = new Transform();
		this.layerCounts = new int[13];
		this.layerItems = new Object[13][];
		int layer = 0;
		while (layer < 13) {
			this.layerItems[layer] = new Object[8];
			++layer;
		}
	}

	public static void init(int width, int height) {
		Renderer.graphics3D = Graphics3D.getInstance();
		Renderer.instance.parallelCamera.setParallel(1f, 1f, -1f, 1f);
		// Translating by -0.5 and then inverting leaves a translation of +0.5 on x and y for the
		// parallel camera.
		Renderer.instance.parallelTransform.setIdentity();
		Renderer.instance.parallelTransform.postTranslate(-0.5f, -0.5f, 0f);
		Renderer.instance.parallelTransform.invert();
		// Only depth is cleared each frame, so whatever is already drawn on the 2D Graphics stays
		// under the 3D output.
		Renderer.instance.background.setDepthClearEnable(true);
		Renderer.instance.background.setColorClearEnable(false);
		Renderer.setClip(0, 0, width, height);
		Renderer.setViewport(0, 0, width, height);
	}

	public final void addToLayer(Animator item) {
		// The current count is the insert position and is then incremented; item.layer must lie in
		// 0..12.
		this.layerItems[item.layer] = ArrayUtil.insert(this.layerItems[item.layer], this.layerCounts[item.layer]++, item);
		item.added = true;
	}

	public final void removeFromLayer(Animator item) {
		this.layerItems[item.layer] = ArrayUtil.remove(this.layerItems[item.layer], this.layerCounts[item.layer]--, item);
		item.added = false;
	}

	/**
	 * Walks each layer from its last item down, removing each through removeFromLayer so its added
	 * flag is cleared.
	 */
	public final void clearLayers() {
		int layer = 0;
		while(layer < 13) {
			int count = this.layerCounts[layer];
			Object[] items = this.layerItems[layer];
			int index = count - 1;
			while(index >= 0) {
				this.removeFromLayer((Animator) items[index]);
				--index;
			}

			++layer;
		}
	}

	public final void addNode(SceneNode node) {
		this.nodes = ArrayUtil.insert(this.nodes, this.nodeCount++, node);
		node.attached = true;
	}

	public final void clearNodes() {
		// Walks from the last node down, detaching each one and clearing its attached flag until
		// nodeCount reaches 0.
		int index = this.nodeCount - 1;
		while(true) {
			if(index < 0) {
				return;
			}

			SceneNode node = (SceneNode) this.nodes[index];
			this.nodes = ArrayUtil.remove(this.nodes, this.nodeCount--, node);
			node.attached = false;
			--index;
		}
	}

	public final void updateNodes() {
		// Link the enabled nodes into a list in index order before updating them
		SceneNode first = null;
		// Walking backwards and prepending leaves the head at the lowest enabled index; enabled
		// nodes 0 and 2 give the chain 0 then 2.
		int index = this.nodeCount - 1;
		while(true) {
			if(index < 0) {
				break;
			}

			SceneNode node = (SceneNode) this.nodes[index];
			if(node.enabled) {
				node.nextNode = first;
				first = node;
			}

			--index;
		}

		try {
			SceneNode node = first;
			while(true) {
				if(node == null) {
					return;
				}

				// Checked again because an update earlier in the chain may detach or disable a
				// later node.
				if((node.attached) && (node.enabled)) {
					node.update();
				}

				node = node.nextNode;
			}
		}
		catch(Exception e) {
			// An exception from any update ends the pass, so the remaining nodes get no update
			// this frame.
			return;
		}
	}

	public static void setClip(int x, int y, int width, int height) {
		Renderer.clipX = 0;
		Renderer.clipY = 0;
		Renderer.clipWidth = width;
		Renderer.clipHeight = height;
	}

	public static void setViewport(int x, int y, int width, int height) {
		Renderer.viewportX = 0;
		Renderer.viewportY = 0;
		Renderer.viewportWidth = width;
		Renderer.viewportHeight = height;
	}

	public final Vec3 getRightAxis() {
		return this.rightAxis;
	}

	public final Vec3 getUpAxis() {
		return this.upAxis;
	}

	public final Vec3 getBackAxis() {
		return this.backAxis;
	}

	public final Vec3 getEyePosition() {
		return this.eyePosition;
	}

	public static void resetLights() {
		Renderer.graphics3D.resetLights();
	}

	public final void render(Graphics graphics) {
		try {
			// Undoing the current translation makes the clip rectangle and viewport absolute
			// screen coordinates.
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			graphics.setClip(Renderer.clipX, Renderer.clipY, Renderer.clipWidth, Renderer.clipHeight);
			graphics.clipRect(Renderer.clipX, Renderer.clipY, Renderer.clipWidth, Renderer.clipHeight);
			// Binds with depth buffering on and no hints; an exception here or in the steps after
			// it is swallowed and leaves the rest of the setup undone.
			Renderer.graphics3D.bindTarget(graphics, true, 0);
			this.bound = true;
			Renderer.graphics3D.setViewport(Renderer.viewportX, Renderer.viewportY, Renderer.viewportWidth, Renderer.viewportHeight);
			Renderer.graphics3D.setCamera(this.camera, this.cameraTransform);
			Renderer.graphics3D.clear(this.background);
		}
		catch(Exception e) {
		}
	}

	public final void endRender() {
		Renderer.graphics3D.releaseTarget();
		this.bound = false;
	}

	/**
	 * Ticks layers 0 to 12 in order; only non-null items with visible set are ticked, and each
	 * layer's count is read once before its loop.
	 */
	public final void update() {
		int layer;
		for(layer = 0; layer < 13; ++layer) {
			int count = this.layerCounts[layer];
			Object[] items = this.layerItems[layer];
			// Layers 1 to 9 are bracketed by GameLevel.stopCue and playCue with the layer number.
			if((layer >= 1) && (layer <= 9)) {
				GameLevel.stopCue(layer);
			}

			int index;
			for(index = 0; index < count; ++index) {
				Animator item = (Animator) items[index];
				if((item != null) && (item.visible)) {
					item.tick();
				}
			}

			if((layer >= 1) && (layer <= 9)) {
				GameLevel.playCue(layer);
			}
		}
	}

	public final void renderFrame() {
		try {
			this.render(GMIDlet.graphics);
			this.update();
		}
		catch(Exception e) {
		}
		finally {
			// Runs even when render or update threw, so the target bound in render is released
			// every frame.
			this.endRender();
		}
	}

	public final void setPerspective(float fov, float near, float far) {
		// Width over height; a 240 by 320 viewport gives 0.75.
		float aspect = (float)Renderer.viewportWidth / Renderer.viewportHeight;
		float value = ArrayUtil.clampFov(fov);
		this.camera.setPerspective(value, aspect, near, far);
		// The cull cone uses the unclamped fov: half the near-plane height is tan(fov/2)*near, the
		// half-width is that times aspect, and their hypotenuse goes to clampRange; a half-height
		// of 1 with aspect 1.5 gives sqrt(1 + 2.25), about 1.80.
		value = 0.5f * fov;
		value = (float)Math.tan(value) * near;
		aspect *= value;
		this.cullAngle = ArrayUtil.clampRange((float)Math.sqrt(value * value + aspect * aspect), near);
		this.cullSin = (float)Math.sin(this.cullAngle);
		this.cullCos = (float)Math.cos(this.cullAngle);
	}

	public final boolean isVisible(Vec3 point, float radius) {
		Vec3 eye = this.eyePosition;
		Vec3 forward = Renderer.tempA;
		// The view direction, opposite to the back axis set by lookAt.
		forward.negate(this.backAxis);
		Vec3 offset = Renderer.tempB;
		offset.sub(point, eye);
		// Combining the offset with forward scaled by radius/cullSin makes the cone test allow for
		// the sphere's radius.
		offset.scaleAdd(forward, radius / this.cullSin, offset);
		// The point must lie in front of the eye and inside the view cone
		float depth = forward.dot(offset);
		if(depth >= 0f) {
			// Squared form of cos(angle between forward and offset) >= cullCos, so no square root
			// is needed; a depth below 0 means the point is behind the eye.
			if(depth * depth < ((this.cullCos * this.cullCos) * offset.dot(offset))) {
				return false;
			}

			return true;
		}

		return false;
	}

	public final void lookAt(Vec3 eye, Vec3 target, Vec3 up) {
		this.eyePosition.set(eye);
		Vec3 right = this.rightAxis;
		Vec3 cameraUp = this.upAxis;
		Vec3 back = this.backAxis;
		// Builds an orthonormal basis: back runs from target to eye, right = up x back, cameraUp =
		// back x right; up must not be parallel to back, or right has zero length.
		back.sub(eye, target);
		back.normalize();
		right.cross(up, back);
		right.normalize();
		cameraUp.cross(back, right);
		cameraUp.normalize();
		Pose pose = Renderer.cameraPose;
		pose.setPosition(eye);
		pose.setAxes(right, cameraUp, back);
		Navigation.buildView(this.cameraTransform, pose);
		// With no bound target, the new transform is picked up by setCamera in the next render.
		if(this.bound) {
			Renderer.graphics3D.setCamera(this.camera, this.cameraTransform);
		}
	}

	/**
	 * Calls state.reset on every non-null item in all layers, visible or not.
	 */
	public final void resetItems() {
		int layer = 0;
		while(layer < 13) {
			int count = this.layerCounts[layer];
			Object[] items = this.layerItems[layer];
			int index = 0;
			while(index < count) {
				Animator item = (Animator) items[index];
				if(item != null) {
					item.state.reset();
				}

				++index;
			}

			++layer;
		}
	}
}
