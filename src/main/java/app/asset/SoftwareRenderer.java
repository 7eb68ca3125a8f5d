/*
 * Rasterizes trees of flat-colored or textured triangle models into the inherited pixel array,
 * keeping a per-pixel depth buffer. All numbers are fixed point with 15 fraction bits. renderScene
 * builds the camera matrix and calls renderNodeTree. That method composes each node's transform,
 * recomputes screen bounds for nodes whose transform sum changed, and runs nested scenes and the
 * backdrop renderer. drawFaces takes a painter and a clip rectangle, projects the model's vertices
 * into shared static arrays through transformVertices (which also refreshes vertex lighting), and
 * hands each face to drawTriangle, which either scan-converts it in drawSpans or splits it and
 * recurses. Sizes are queued by setSize and applied by updateViewport, which also derives the
 * projection constants.
 */
package app.asset;

import static app.asset.FixedMath.mulFixed;
import static app.asset.FixedMath.reciprocal;
import static app.asset.FixedMath.reciprocalWide;
import static app.asset.FixedMath.toInt;

/**
 * Projection constants, the clip rectangle of the current draw call and the material of the face
 * being drawn are all held in fields, so drawFaces must set them before drawTriangle and drawSpans
 * read them.
 */
public class SoftwareRenderer extends Canvas {
   /**
    * Per-pixel inverse depth, parallel to pixels; a pixel is written only when its interpolated
    * value exceeds the stored one. renderScene grows it to pixels.length when needed.
    */
   public int[] depthBuffer;
   /**
    * Child renderer that receives this renderer's camera and size and then draws itself through
    * drawFrame; its depth buffer can be copied into this one for listed regions.
    */
   public SoftwareRenderer backdrop;
   /**
    * Cleared at the start of renderScene and set whenever a model node's transform sum changed
    * during the tree walk.
    */
   public boolean dirty;
   /**
    * Projection scale that multiplies reciprocalWide of a depth; updateViewport sets it to twice
    * the width, e.g. 640 wide gives 320 * 131072 >> 15 = 1280.
    */
   public int focalLength;
   /**
    * Screen x of the view axis in fixed point, half the width: 640 << 14 equals 320 << 15.
    */
   public int centerX;
   /**
    * Multiplies the height to give centerY; the default 16384 puts the axis at half height, e.g.
    * 480 rows give 7864320, which is row 240 in fixed point.
    */
   public int heightScale = 16384;
   public int centerY;
   /**
    * Camera angles applied by renderScene after the translation, yaw through rotateY and then
    * pitch through rotateZ.
    */
   public int yaw;
   public int pitch;
   /**
    * When set, renderScene returns early if the view matrix cells plus viewport values add up to
    * the same sum as on the previous call.
    */
   public boolean skipUnchanged;
   /**
    * Filled by transformVertices through the model matrix and used as the light direction for
    * vertex shading; for shiny models it is then overwritten with the highlight direction.
    */
   public Vector3 lightVector;
   /**
    * Set by renderScene to (0, -32768, 0) pushed through the view matrix, and read by
    * transformVertices when it derives the light.
    */
   Vector3 upVector = new Vector3();
   public Vector3 spareVector = new Vector3();
   /**
    * Material of the face being drawn. drawFaces sets it before each drawTriangle call;
    * drawTriangle reads it for the size test and drawSpans reads it for the fill.
    */
   Material material;
   /**
    * Requested size, copied into width and height only by updateViewport.
    */
   int pendingWidth;
   int pendingHeight;
   /**
    * Clip rectangle in pixels for the current drawFaces call. Left and top are inclusive; right
    * and bottom are exclusive, because spans stop before clipRight and rows stop before
    * clipBottom.
    */
   int clipLeft;
   int clipTop;
   int clipRight;
   int clipBottom;
   /**
    * Scratch results of transformVertices, one slot per vertex and shared by every renderer: view
    * position, screen position in fixed point, and inverse depth, or the marker 134217728 when
    * view z is below 262144. They are grown, never shrunk.
    */
   static int[] viewX;
   static int[] viewY;
   static int[] viewZ;
   static int[] screenX;
   static int[] screenY;
   static int[] invDepth;

   /**
    * Draws every face of the painter's model, last face first, inside the given clip rectangle.
    * All vertices are transformed once before the loop, so the loop itself only indexes the
    * scratch arrays.
    */
   final void drawFaces(Painter painter, int left, int top, int right, int bottom) {
      this.clipLeft = left;
      this.clipTop = top;
      this.clipRight = right;
      this.clipBottom = bottom;
      Model model = painter.model;
      int vertexCount = model.vertexCount;
      // Transforming from vertex 0 also refreshes vertexLight, which the face loop reads.
      this.transformVertices(model, painter.transform, 0, vertexCount);
      Material[] materials = Model.materials;
      short[] firstVertices = model.firstVertices;
      short[] secondVertices = model.secondVertices;
      short[] thirdVertices = model.thirdVertices;
      byte[] faceMaterials = model.faceMaterials;
      short[] remap = model.remap;
      short[] vertexLight = model.vertexLight;
      short[] texU = model.texU;
      short[] texV = model.texV;
      int[] xs = viewX;
      int[] ys = viewY;
      int[] zs = viewZ;
      int[] sxs = screenX;
      int[] sys = screenY;
      int[] inverseDepths = invDepth;

      for(int face = firstVertices.length - 1; face >= 0; --face) {
         short a = firstVertices[face];
         short b = secondVertices[face];
         short c = thirdVertices[face];
         // Light is read with the face's own index before remapping, while position, texture
         // coordinates and projection come from the remapped vertex. Indices at or past
         // vertexCount therefore share a position but keep their own shade. The shift by 8 gives
         // the scale that the >> 23 channel math in drawSpans works with.
         int aLight = vertexLight[a] << 8;
         if(a >= vertexCount) {
            a = remap[a - vertexCount];
         }

         int bLight = vertexLight[b] << 8;
         if(b >= vertexCount) {
            b = remap[b - vertexCount];
         }

         int cLight = vertexLight[c] << 8;
         if(c >= vertexCount) {
            c = remap[c - vertexCount];
         }

         // Must be set before drawTriangle, since both it and drawSpans read the material from
         // this field.
         this.material = materials[faceMaterials[face]];
         // Texture coordinates enter with 15 fraction bits so they are stepped with the same
         // fixed-point rules as screen coordinates.
         this.drawTriangle(xs[a], ys[a], zs[a], texU[a] << 15, texV[a] << 15, sxs[a], sys[a], inverseDepths[a], aLight, xs[b], ys[b], zs[b], texU[b] << 15, texV[b] << 15, sxs[b], sys[b], inverseDepths[b], bLight, xs[c], ys[c], zs[c], texU[c] << 15, texV[c] << 15, sxs[c], sys[c], inverseDepths[c], cLight);
      }

   }

   /**
    * Returns a new painter bound to the model that Model.findModel returns for the name.
    */
   public final Painter load(String name) {
      Painter painter = new Painter();
      this.loadInto(name, painter);
      return painter;
   }

   /**
    * Replaces only the target's model; its position and transform are left as they were.
    */
   public final void loadInto(String name, Painter target) {
      target.model = Model.findModel(name);
   }

   /**
    * Rebuilds the camera matrix from the position and angles, then walks the child tree to update
    * transforms and screen bounds. After that it prepares the depth buffer for each listed region,
    * either copying it from the backdrop or passing it to drawBackground.
    */
   final void renderScene(int x, int y, int scale) {
      this.updated = false;
      Matrix view = this.transform;
      view.setIdentity();
      // Translation comes before the rotations, so the world is turned about the camera position.
      view.translate(-this.posX, -this.posY, -this.posZ);
      view.rotateY(this.yaw);
      view.rotateZ(this.pitch);
      this.dirty = false;
      if(this.skipUnchanged) {
         // This is a cheap change check. When the matrix cell sum and the viewport are unchanged,
         // the frame is skipped. Different states can collide on the same sum.
         int hash = view.sumCells() + this.width + this.height + this.centerY;
         if(hash == this.hash) {
            return;
         }

         this.hash = hash;
      }

      // The up direction is pushed through the finished view matrix; transformVertices later
      // derives each model's light direction from it.
      this.upVector.setComponents(0, -32768, 0);
      view.transformSelf(this.upVector);
      this.renderNodeTree(this.firstChild, view);
      // This runs after the tree walk, so a backdrop reached in the walk has already received
      // state and drawFrame before its depth is copied here.
      if(this.rectCount != 0) {
         int[] depth = this.depthBuffer;
         // The buffer is replaced only when it is missing or shorter than pixels; a longer one is
         // kept.
         if(depth == null || depth.length < this.pixels.length) {
            depth = new int[this.pixels.length];
            this.depthBuffer = depth;
         }

         int count = this.rectCount;
         int index = 0;
         int[] rects = this.rects;
         int[] sharedDepth = null;
         // When the child is the backdrop renderer, its depth is copied row by row for each
         // region instead of being filled.
         if(this.firstChild == this.backdrop && this.firstChild != null) {
            sharedDepth = this.backdrop.depthBuffer;
         }

         int width = this.width;

         // rects holds left, top, right and bottom of each region in turn
         while(index < count) {
            int left = rects[index++];
            int top = rects[index++];
            int right = rects[index++];
            int bottom = rects[index++];
            if(sharedDepth != null) {
               // Each row copies right - left values at the same offset, so both buffers are
               // indexed with this renderer's width. For example, a region with columns 10 to 30
               // and rows 5 to 7 on a 640-wide view copies 20 values at 3210 and then at 3850.
               int length = right - left;
               int offset = top * width + left;

               for(int row = top; row < bottom; ++row) {
                  System.arraycopy(sharedDepth, offset, depth, offset, length);
                  offset += width;
               }

               continue;
            }

            // Regions not copied from the backdrop are passed to drawBackground with 0 and 255.
            drawBackground(depth, width, this.height, left, top, right, bottom, 0, 255);
         }
      }
   }

   /**
    * Walks a sibling list and recurses into children. Each node gets a transform composed with
    * parentTransform, or with this renderer's own view matrix for relative models. Nodes whose
    * composed transform sum changed get new screen bounds, taken either from a projected bounding
    * sphere or from a box around eight vertices.
    */
   private final void renderNodeTree(Painter node, Matrix parentTransform) {
      while(node != null) {
         Model model = node.model;
         // A node with no model whose child also has no model renders itself as an independent
         // scene, unless it is the backdrop.
         if(model == null && (node.firstChild == null || node.firstChild.model == null) && node != this.backdrop) {
            node.renderScene(0, 0, 32768);
         } else {
            // The transform is created the first time a node is visited and reused afterwards.
            Matrix nodeTransform = node.transform;
            if(nodeTransform == null) {
               nodeTransform = new Matrix();
               node.transform = nodeTransform;
            }

            // Relative models ignore parentTransform. They are placed at the parent's position
            // plus their own and viewed through this renderer's camera matrix, with no inherited
            // rotation.
            if(model != null && model.relative) {
               nodeTransform.setIdentity();
               Painter parent = node.parent;
               nodeTransform.translate(parent.posX + node.posX, parent.posY + node.posY, parent.posZ + node.posZ);
               nodeTransform.multiplyBy(this.transform);
            } else {
               // Other nodes start from state copied from the node, are moved to their position,
               // and then take on the parent's composed transform.
               nodeTransform.copyFrom(node);
               nodeTransform.translate(node.posX, node.posY, node.posZ);
               nodeTransform.multiplyBy(parentTransform);
            }

            if(model != null) {
               // Same sum check as in renderScene; bounds are recomputed only when the sum differs
               // from the node's last one, and any difference marks the renderer dirty.
               int hash = nodeTransform.sumCells() + this.width + this.height + this.centerY;
               if(hash != node.hash) {
                  this.dirty = true;
                  node.hash = hash;
                  int radius = model.radius;
                  // A nonzero radius selects a bounding sphere around the model origin.
                  if(radius != 0) {
                     // m32 is the view depth of the origin. At or beyond 262144 the origin is
                     // projected like a vertex; otherwise the bounds collapse to empty.
                     int depth = nodeTransform.m32;
                     if(depth >= 262144) {
                        long scale = (long)this.focalLength * reciprocalWide(depth);
                        int offsetX = nodeTransform.m30;
                        int offsetY = nodeTransform.m31;
                        int screenCenterX = this.centerX + toInt(scale * offsetX >> 30);
                        int screenCenterY = this.centerY - toInt(scale * offsetY >> 30);
                        // This reduces to the projection of offsetY + radius minus the projection
                        // of offsetY, which is the radius scaled to the screen at the centre's
                        // depth.
                        int screenRadius = screenCenterY - (this.centerY - toInt(scale * (offsetY + radius) >> 30));
                        // Fixed-point bounds become pixels. Left and top round down, and right and
                        // bottom round up by adding 32767 before the shift; e.g. a right edge of
                        // 655361 (20 pixels plus one unit) becomes 21.
                        node.setBounds(screenCenterX - screenRadius >> 15, screenCenterY - screenRadius >> 15, screenCenterX + screenRadius + 32767 >> 15, screenCenterY + screenRadius + 32767 >> 15);
                     } else {
                        node.setBounds(0, 0, 0, 0);
                     }
                  } else {
                     // the screen bounds come from the model's last eight vertices
                     int length = model.vertexX.length;
                     // Only these eight vertices are transformed here, so the scratch arrays are
                     // valid just from first up to length.
                     int first = length - 8;
                     this.transformVertices(model, nodeTransform, first, length);
                     int minX = Integer.MAX_VALUE;
                     int maxX = Integer.MIN_VALUE;
                     int minY = Integer.MAX_VALUE;
                     int maxY = Integer.MIN_VALUE;
                     int[] xs = screenX;
                     int[] ys = screenY;
                     // Counts the eight vertices with view z below 262144, which have no screen
                     // position.
                     int behind = 0;

                     for(int i = first; i < length; ++i) {
                        if(viewZ[i] >= 262144) {
                           int sx = xs[i];
                           if(sx < minX) {
                              minX = sx;
                           }

                           if(sx > maxX) {
                              maxX = sx;
                           }

                           int sy = ys[i];
                           if(sy < minY) {
                              minY = sy;
                           }

                           if(sy > maxY) {
                              maxY = sy;
                           }
                        } else {
                           ++behind;
                           // A vertex behind the near limit has no projection, so the box is
                           // widened to the full width and its bottom is pushed to the full
                           // height.
                           int fullHeight = this.height << 15;
                           if(maxY < fullHeight) {
                              maxY = fullHeight;
                           }

                           minX = 0;
                           maxX = this.width << 15;
                        }
                     }

                     // The box is used only if it is nonempty and at least one of the eight
                     // vertices was in front; otherwise the node gets empty bounds.
                     if(minX < maxX && minY < maxY && behind < 8) {
                        // When setBounds returns false, the node's bounds are cleared instead.
                        if(!node.setBounds(minX >> 15, minY >> 15, maxX + 32767 >> 15, maxY + 32767 >> 15)) {
                           node.clearBounds();
                        }
                     } else {
                        node.setBounds(0, 0, 0, 0);
                     }
                  }
               }
            } else if(node == this.backdrop) {
               this.copyStateTo(this.backdrop);
               node.drawFrame();
            }

            // Children are visited below model nodes, and below model-less nodes whose width is 0.
            if(node.firstChild != null && (model != null || node.width == 0)) {
               this.renderNodeTree(node.firstChild, nodeTransform);
            }
         }

         node = node.nextSibling;
      }

   }

   /**
    * Applies a pending size. The loop keeps flushing while the renderer is paused and active, and
    * picks up any resize that arrives in the meantime.
    */
   public boolean updateViewport() {
      boolean resized = false;

      while(true) {
         if(this.pendingWidth != this.width || this.pendingHeight != this.height) {
            super.setSize(this.pendingWidth, this.pendingHeight);
            resized = true;
            // Projection constants follow the new size; centerY keeps the current heightScale.
            this.focalLength = (this.width >> 1) * 131072 >> 15;
            this.centerX = this.width << 14;
            this.centerY = this.height * this.heightScale;
         }

         if(!this.paused || !this.isActive()) {
            return resized;
         }

         this.flush();
      }
   }

   /**
    * Moves the vertical position of the view axis at once; e.g. heightScale 8192 on 480 rows gives
    * centerY 3932160, which is row 120.
    */
   public final void setHeightScale(int heightScale) {
      this.heightScale = heightScale;
      this.centerY = this.height * heightScale;
   }

   /**
    * Records the requested size. It is applied at once only while the renderer has no width yet;
    * otherwise it waits for the next updateViewport call.
    */
   public final void setSize(int width, int height) {
      this.pendingWidth = width;
      this.pendingHeight = height;
      if(width != this.width || height != this.height) {
         if(this.width == 0) {
            this.updateViewport();
         }

      }
   }

   /**
    * Scan-converts one triangle whose first vertex is topmost on screen, filling rows between two
    * edges. One edge runs a to b and then b to c; the other runs a to c and then c to b, and
    * whichever far vertex is reached first switches its edge. Depth, light and depth-weighted
    * texture coordinates are stepped down both edges and across each span, with a depth test per
    * pixel. Pixels are filled only where the first edge lies left of the second.
    */
   private final void drawSpans(int ax, int ay, int aDepth, int aU, int aV, int aLight, int bx, int by, int bDepth, int bU, int bV, int bLight, int cx, int cy, int cDepth, int cU, int cV, int cLight) {
      // The first row is the first pixel row at or below ay, and rowFraction is the distance down
      // to it; e.g. ay 106496 (3.25 rows) gives row 4 and fraction 24576 (0.75).
      int row = ay >> 15;
      int rowFraction = ay & 0x7fff;
      if(rowFraction != 0) {
         rowFraction = 32768 - rowFraction;
         ++row;
      }

      int top = this.clipTop;
      if(row < top) {
         // Rows above the clip are skipped by adding their height to the fraction, so the edge
         // start values below jump straight to the first visible row.
         rowFraction += top - row << 15;
         row = top;
      }

      // Rows stop before the rounded-up y of b and of c, clamped to clipBottom.
      int midRow = by + 32768 - 1 >> 15;
      int bottom = this.clipBottom;
      if(midRow > bottom) {
         midRow = bottom;
      }

      int endRow = cy + 32768 - 1 >> 15;
      if(endRow > bottom) {
         endRow = bottom;
      }

      int leftX = ax;
      int leftDepth = aDepth;
      int leftU = aU;
      int leftV = aV;
      int leftLight = aLight;
      int leftLightStep;
      int leftUStep;
      int leftVStep;
      int leftDepthStep;
      int leftXStep;
      // If the first row already reaches b, the a to b edge is not used; its steps stay zero until
      // the switch inside the loop replaces it.
      if(row >= midRow) {
         if(row >= endRow) {
            return;
         }

         leftLightStep = 0;
         leftUStep = 0;
         leftVStep = 0;
         leftDepthStep = 0;
         leftXStep = 0;
      } else {
         int edgeHeight = by - ay;
         // Both forms divide the same differences by edgeHeight. The reciprocal and mulFixed pair
         // is used only for edges under one row (32768); taller edges use reciprocalWide with a
         // 30-bit shift in long.
         if(edgeHeight < 32768) {
            int inverse = reciprocal(edgeHeight);
            leftXStep = mulFixed(bx - ax, inverse);
            leftUStep = mulFixed(bU - aU, inverse);
            leftVStep = mulFixed(bV - aV, inverse);
            leftDepthStep = mulFixed(bDepth - aDepth, inverse);
            leftLightStep = mulFixed(bLight - aLight, inverse);
         } else {
            long inverse = reciprocalWide(edgeHeight);
            leftXStep = (int)((bx - ax) * inverse >> 30);
            leftUStep = (int)((bU - aU) * inverse >> 30);
            leftVStep = (int)((bV - aV) * inverse >> 30);
            leftDepthStep = (int)((bDepth - aDepth) * inverse >> 30);
            leftLightStep = (int)((bLight - aLight) * inverse >> 30);
         }

         // Each start value moves from a's height to the first row's line by its per-row step
         // times the fraction.
         leftX += (int)((long)rowFraction * leftXStep >> 15);
         leftU += (int)((long)rowFraction * leftUStep >> 15);
         leftV += (int)((long)rowFraction * leftVStep >> 15);
         leftDepth += (int)((long)rowFraction * leftDepthStep >> 15);
         leftLight += (int)((long)rowFraction * leftLightStep >> 15);
      }

      int rightX = ax;
      int rightDepth = aDepth;
      int rightU = aU;
      int rightV = aV;
      int rightLight = aLight;
      int rightLightStep;
      int rightUStep;
      int rightVStep;
      int rightDepthStep;
      int rightXStep;
      // If the first row is at or past c, the a to c edge is not used; the loop's second switch
      // replaces it with the c to b edge.
      if(row >= endRow) {
         rightLightStep = 0;
         rightUStep = 0;
         rightVStep = 0;
         rightDepthStep = 0;
         rightXStep = 0;
      } else {
         int edgeHeight = cy - ay;
         if(edgeHeight < 32768) {
            int inverse = reciprocal(edgeHeight);
            rightXStep = mulFixed(cx - ax, inverse);
            rightUStep = mulFixed(cU - aU, inverse);
            rightVStep = mulFixed(cV - aV, inverse);
            rightDepthStep = mulFixed(cDepth - aDepth, inverse);
            rightLightStep = mulFixed(cLight - aLight, inverse);
         } else {
            long inverse = reciprocalWide(edgeHeight);
            rightXStep = (int)((cx - ax) * inverse >> 30);
            rightUStep = (int)((cU - aU) * inverse >> 30);
            rightVStep = (int)((cV - aV) * inverse >> 30);
            rightDepthStep = (int)((cDepth - aDepth) * inverse >> 30);
            rightLightStep = (int)((cLight - aLight) * inverse >> 30);
         }

         rightX += (int)((long)rowFraction * rightXStep >> 15);
         rightU += (int)((long)rowFraction * rightUStep >> 15);
         rightV += (int)((long)rowFraction * rightVStep >> 15);
         rightDepth += (int)((long)rowFraction * rightDepthStep >> 15);
         rightLight += (int)((long)rowFraction * rightLightStep >> 15);
      }

      Material material = this.material;
      Sprite texture = material.texture;
      int[] texels;
      int sizeBits;
      int textureWidth;
      int textureHeight;
      int red;
      int green;
      int blue;
      boolean alphaBlend;
      int shift;
      int mask;
      // Untextured materials fill with material.color, split into channels so it can be lit.
      if(texture == null) {
         texels = null;
         sizeBits = 0;
         textureWidth = 0;
         textureHeight = 0;
         int color = material.color;
         red = color >> 16 & 0xff;
         green = color >> 8 & 0xff;
         blue = color & 0xff;
         alphaBlend = false;
         shift = 0;
         mask = 0;
      } else {
         texels = texture.pixels;
         sizeBits = texture.sizeBits;
         // Textures read this way are square with side 1 << sizeBits, and one tile spans 1 << (24
         // - repeatBits) coordinate units; e.g. sizeBits 6 and repeatBits 0 give shift 18 and mask
         // 63.
         mask = (1 << sizeBits) - 1;
         shift = 24 - sizeBits - texture.repeatBits;
         textureWidth = texture.width;
         textureHeight = texture.height;
         red = 255;
         green = 255;
         blue = 255;
         alphaBlend = texture.alphaBlend;
      }

      int width = this.width;
      int rowOffset = row * width;
      int left = this.clipLeft;
      int right = this.clipRight;
      int[] pixels = this.pixels;
      int[] depthBuffer = this.depthBuffer;

      // Each pass draws one row. At the top of the pass, reaching b's or c's row swaps the
      // finished edge for the b to c or c to b edge.
      while(true) {
         if(row >= midRow) {
            if(row >= endRow) {
               return;
            }

            // The left edge now continues from b to c, and the row limit becomes c's.
            midRow = endRow;
            int edgeHeight = cy - by;
            if(edgeHeight < 32768) {
               // A zero-height b to c edge leaves no rows, so drawing ends.
               if(edgeHeight == 0) {
                  return;
               }

               int inverse = reciprocal(edgeHeight);
               leftXStep = mulFixed(cx - bx, inverse);
               leftUStep = mulFixed(cU - bU, inverse);
               leftVStep = mulFixed(cV - bV, inverse);
               leftDepthStep = mulFixed(cDepth - bDepth, inverse);
               leftLightStep = mulFixed(cLight - bLight, inverse);
            } else {
               long inverse = reciprocalWide(edgeHeight);
               leftXStep = (int)((cx - bx) * inverse >> 30);
               leftUStep = (int)((cU - bU) * inverse >> 30);
               leftVStep = (int)((cV - bV) * inverse >> 30);
               leftDepthStep = (int)((cDepth - bDepth) * inverse >> 30);
               leftLightStep = (int)((cLight - bLight) * inverse >> 30);
            }

            // Edge values restart from b, moved on by the distance from by down to this row's
            // line.
            int offset = (row << 15) - by;
            leftX = bx + (int)((long)offset * leftXStep >> 15);
            leftU = bU + (int)((long)offset * leftUStep >> 15);
            leftV = bV + (int)((long)offset * leftVStep >> 15);
            leftDepth = bDepth + (int)((long)offset * leftDepthStep >> 15);
            leftLight = bLight + (int)((long)offset * leftLightStep >> 15);
         } else if(row >= endRow) {
            // Mirror case: c was reached first, so the right edge continues from c to b, up to b's
            // row.
            endRow = midRow;
            int edgeHeight = by - cy;
            if(edgeHeight < 32768) {
               if(edgeHeight == 0) {
                  return;
               }

               int inverse = reciprocal(edgeHeight);
               rightXStep = mulFixed(bx - cx, inverse);
               rightUStep = mulFixed(bU - cU, inverse);
               rightVStep = mulFixed(bV - cV, inverse);
               rightDepthStep = mulFixed(bDepth - cDepth, inverse);
               rightLightStep = mulFixed(bLight - cLight, inverse);
            } else {
               long inverse = reciprocalWide(edgeHeight);
               rightXStep = (int)((bx - cx) * inverse >> 30);
               rightUStep = (int)((bU - cU) * inverse >> 30);
               rightVStep = (int)((bV - cV) * inverse >> 30);
               rightDepthStep = (int)((bDepth - cDepth) * inverse >> 30);
               rightLightStep = (int)((bLight - cLight) * inverse >> 30);
            }

            int offset = (row << 15) - cy;
            rightX = cx + (int)((long)offset * rightXStep >> 15);
            rightU = cU + (int)((long)offset * rightUStep >> 15);
            rightV = cV + (int)((long)offset * rightVStep >> 15);
            rightDepth = cDepth + (int)((long)offset * rightDepthStep >> 15);
            rightLight = cLight + (int)((long)offset * rightLightStep >> 15);
         }

         // subPixel is how far the first drawn column lies right of leftX and offsets the span's
         // start values; clipping on the left adds the skipped columns to it.
         int startX = leftX >> 15;
         int subPixel = leftX & 0x7fff;
         if(subPixel != 0) {
            subPixel = 32768 - subPixel;
            ++startX;
         }

         if(startX < left) {
            subPixel += left - startX << 15;
            startX = left;
         }

         // The span ends before the rounded-up right x, clamped to clipRight, which is exclusive.
         int endX = rightX + 32768 - 1 >> 15;
         if(endX > right) {
            endX = right;
         }

         if(startX < endX) {
            int index = rowOffset + startX;
            int end = rowOffset + endX;
            // The span is rasterized only when its start, end or middle pixel is nearer than the
            // stored depth; otherwise it is skipped without any per-pixel tests.
            if(leftDepth > depthBuffer[index] || rightDepth > depthBuffer[end - 1] || leftDepth + rightDepth >> 1 > depthBuffer[index + end >> 1]) {
               // Steps across the span divide by its full edge-to-edge width and start subPixel
               // past leftX.
               int inverseSpan = reciprocal(rightX - leftX);
               int depthStep = mulFixed(rightDepth - leftDepth, inverseSpan);
               int depth = leftDepth + mulFixed(subPixel, depthStep);
               int lightStep = mulFixed(rightLight - leftLight, inverseSpan);
               int light = leftLight + mulFixed(subPixel, lightStep);
               if(texels == null) {
                  if(lightStep == 0) {
                     // With constant light the color is computed once. Each channel gains channel
                     // * light >> 23, so light -4194304 (a vertexLight of -16384 shifted by 8)
                     // halves it: red 200 becomes 200 - 100 = 100.
                     int color = (red + (red * light >> 23) << 16) + (green + (green * light >> 23) << 8) + (blue + (blue * light >> 23));

                     while(index < end) {
                        if(depth > depthBuffer[index]) {
                           depthBuffer[index] = depth;
                           pixels[index] = color;
                        }

                        ++index;
                        depth += depthStep;
                     }
                  } else {
                     while(index < end) {
                        if(depth > depthBuffer[index]) {
                           depthBuffer[index] = depth;
                           pixels[index] = (red + (red * light >> 23) << 16) + (green + (green * light >> 23) << 8) + (blue + (blue * light >> 23));
                        }

                        ++index;
                        light += lightStep;
                        depth += depthStep;
                     }
                  }
               } else {
                  // texture coordinates are interpolated perspective-correct between the span ends
                  int leftZ = reciprocalWide(leftDepth);
                  // True coordinates are recovered only at the two ends, by multiplying with the
                  // reciprocal of the inverse depth there; across the span they then change
                  // linearly.
                  int startU = mulFixed(leftU, leftZ);
                  int startV = mulFixed(leftV, leftZ);
                  int rightZ = reciprocalWide(rightDepth);
                  int endU = mulFixed(rightU, rightZ);
                  int endV = mulFixed(rightV, rightZ);
                  int uStep = mulFixed(endU - startU, inverseSpan);
                  int vStep = mulFixed(endV - startV, inverseSpan);
                  int u = startU + mulFixed(subPixel, uStep);
                  int v = startV + mulFixed(subPixel, vStep);
                  // Uniform light of at least -512 changes a channel by at most 1 (255 * -512 >>
                  // 23 is -1), so texels are copied without shading.
                  if(light >= -512 && lightStep == 0) {
                     // For alpha textures, depth is written only where alpha is nonzero, and the
                     // pixel becomes the background scaled by 255 - alpha over 256; the texel's
                     // own color is not added.
                     if(alphaBlend) {
                        for(; index < end; ++index) {
                           if(depth > depthBuffer[index]) {
                              int alpha = texels[((~v >> shift & mask) << sizeBits) + (u >> shift & mask)] >> 24 & 0xff;
                              if(alpha != 0) {
                                 depthBuffer[index] = depth;
                                 int background = pixels[index];
                                 red = background >> 16 & 0xff;
                                 green = background >> 8 & 0xff;
                                 blue = background & 0xff;
                                 int remaining = 255 - alpha;
                                 // green * remaining & 0xff00 equals (green * remaining >> 8) <<
                                 // 8, already in the green position.
                                 pixels[index] = (red * remaining >> 8 << 16) + (green * remaining & 0xff00) + (blue * remaining >> 8);
                              }
                           }

                           u += uStep;
                           v += vStep;
                           depth += depthStep;
                        }
                     } else {
                        for(; index < end; ++index) {
                           if(depth > depthBuffer[index]) {
                              depthBuffer[index] = depth;
                              // ~v flips the vertical coordinate before masking, and the row index
                              // is moved up by sizeBits bits.
                              if(sizeBits != 0) {
                                 pixels[index] = texels[((~v >> shift & mask) << sizeBits) + (u >> shift & mask)];
                              } else {
                                 // With sizeBits 0 the texture is stretched, not tiled. Nine bits
                                 // of each coordinate above the fraction are scaled to the texture
                                 // size; e.g. u >> 15 equal to 256 selects column width / 2.
                                 pixels[index] = texels[((~v >> 15 & 0x1ff) * textureHeight >> 9) * textureWidth + ((u >> 15 & 0x1ff) * textureWidth >> 9)];
                              }
                           }

                           u += uStep;
                           v += vStep;
                           depth += depthStep;
                        }
                     }
                  } else {
                     // Otherwise each texel is shaded by the stepped light, using the same channel
                     // formula as flat fills.
                     for(; index < end; ++index) {
                        if(depth > depthBuffer[index]) {
                           depthBuffer[index] = depth;
                           int texel = texels[((~v >> shift & mask) << sizeBits) + (u >> shift & mask)];
                           red = texel >> 16 & 0xff;
                           green = texel >> 8 & 0xff;
                           blue = texel & 0xff;
                           pixels[index] = (red + (red * light >> 23) << 16) + (green + (green * light >> 23) << 8) + (blue + (blue * light >> 23));
                        }

                        u += uStep;
                        v += vStep;
                        depth += depthStep;
                        light += lightStep;
                     }
                  }
               }
            }
         }

         // Both edges move down one row by their steps, and rowOffset moves to the next pixel row.
         ++row;
         rowOffset += width;
         leftX += leftXStep;
         leftU += leftUStep;
         leftV += leftVStep;
         leftDepth += leftDepthStep;
         leftLight += leftLightStep;
         rightX += rightXStep;
         rightU += rightUStep;
         rightV += rightVStep;
         rightDepth += rightDepthStep;
         rightLight += rightLightStep;
      }
   }

   /**
    * Draws one triangle given both its view coordinates and its projection. If all vertices are in
    * front and the triangle is narrow enough, it is culled, tested against the clip and passed to
    * drawSpans with its topmost vertex first. Wider triangles, or ones with a vertex behind, are
    * split at edge midpoints and each quarter is drawn the same way.
    */
   private final void drawTriangle(int ax, int ay, int az, int au, int av, int aScreenX, int aScreenY, int aInvDepth, int aLight, int bx, int by, int bz, int bu, int bv, int bScreenX, int bScreenY, int bInvDepth, int bLight, int cx, int cy, int cz, int cu, int cv, int cScreenX, int cScreenY, int cInvDepth, int cLight) {
      // 134217728 marks a vertex with no projection; any such vertex skips culling and the bounds
      // tests and goes straight to splitting.
      if(aInvDepth != 134217728 && bInvDepth != 134217728 && cInvDepth != 134217728) {
         // back faces are skipped
         if((long)(aScreenX - bScreenX) * (cScreenY - bScreenY) - (long)(aScreenY - bScreenY) * (cScreenX - bScreenX) <= 0L) {
            return;
         }

         int minX = aScreenX;
         int maxX = aScreenX;
         if(bScreenX < minX) {
            minX = bScreenX;
         }

         if(bScreenX > maxX) {
            maxX = bScreenX;
         }

         if(cScreenX < minX) {
            minX = cScreenX;
         }

         if(cScreenX > maxX) {
            maxX = cScreenX;
         }

         // Columns come from the rounded-up smallest and largest screen x. Zero columns means the
         // triangle lies between pixel boundaries, and anything fully outside the clip's columns
         // is dropped.
         int firstColumn = minX + 32768 - 1 >> 15;
         int lastColumn = maxX + 32768 - 1 >> 15;
         int columns = lastColumn - firstColumn;
         if(columns == 0 || lastColumn < this.clipLeft || firstColumn >= this.clipRight) {
            return;
         }

         // Textured triangles up to 64 columns wide and untextured ones up to 2048 are rasterized
         // directly; wider ones go on to the row test and are then split.
         if(columns <= 64 || this.material.texture == null && columns <= 2048) {
            // Texture coordinates are multiplied by each vertex's inverse depth, so drawSpans can
            // step them linearly and recover them at span ends.
            int aUDepth = (int)((long)aInvDepth * au >> 30);
            int aVDepth = (int)((long)aInvDepth * av >> 30);
            int bUDepth = (int)((long)bInvDepth * bu >> 30);
            int bVDepth = (int)((long)bInvDepth * bv >> 30);
            int cUDepth = (int)((long)cInvDepth * cu >> 30);
            int cVDepth = (int)((long)cInvDepth * cv >> 30);
            // Picks the topmost vertex (lowest y, ties broken by lowest x) and rotates the order
            // so it comes first: b when neither a nor c is topmost, then c, otherwise a. A cyclic
            // rotation keeps the winding that the culling test accepted.
            if(aScreenY >= bScreenY && (aScreenY != bScreenY || aScreenX >= bScreenX) || aScreenY >= cScreenY && (aScreenY != cScreenY || aScreenX >= cScreenX)) {
               if(cScreenY >= bScreenY && (cScreenY != bScreenY || cScreenX >= bScreenX) || cScreenY >= aScreenY && (cScreenY != aScreenY || cScreenX >= aScreenX)) {
                  this.drawSpans(bScreenX, bScreenY, bInvDepth, bUDepth, bVDepth, bLight, cScreenX, cScreenY, cInvDepth, cUDepth, cVDepth, cLight, aScreenX, aScreenY, aInvDepth, aUDepth, aVDepth, aLight);
               } else {
                  this.drawSpans(cScreenX, cScreenY, cInvDepth, cUDepth, cVDepth, cLight, aScreenX, aScreenY, aInvDepth, aUDepth, aVDepth, aLight, bScreenX, bScreenY, bInvDepth, bUDepth, bVDepth, bLight);
               }
            } else {
               this.drawSpans(aScreenX, aScreenY, aInvDepth, aUDepth, aVDepth, aLight, bScreenX, bScreenY, bInvDepth, bUDepth, bVDepth, bLight, cScreenX, cScreenY, cInvDepth, cUDepth, cVDepth, cLight);
            }

            return;
         }

         int minY = aScreenY;
         int maxY = aScreenY;
         if(bScreenY < minY) {
            minY = bScreenY;
         }

         if(bScreenY > maxY) {
            maxY = bScreenY;
         }

         if(cScreenY < minY) {
            minY = cScreenY;
         }

         if(cScreenY > maxY) {
            maxY = cScreenY;
         }

         // Only triangles headed for splitting are also tested against the clip's rows.
         if((maxY + 32768 - 1 >> 15) < this.clipTop || (minY + 32768 - 1 >> 15) >= this.clipBottom) {
            return;
         }
      }

      // Splitting stops when all three inverse depths are at or above 107374182, which includes
      // three vertices marked 134217728.
      if(aInvDepth >= 107374182 && bInvDepth >= 107374182 && cInvDepth >= 107374182) {
         return;
      }

      // split into four triangles at the edge midpoints and draw each
      int abX = ax + bx >> 1;
      int abY = ay + by >> 1;
      int abZ = az + bz >> 1;
      int abU = au + bu >> 1;
      int abV = av + bv >> 1;
      int abLight = aLight + bLight >> 1;
      int acX = ax + cx >> 1;
      int acY = ay + cy >> 1;
      int acZ = az + cz >> 1;
      int acU = au + cu >> 1;
      int acV = av + cv >> 1;
      int acLight = aLight + cLight >> 1;
      int bcX = bx + cx >> 1;
      int bcY = by + cy >> 1;
      int bcZ = bz + cz >> 1;
      int bcU = bu + cu >> 1;
      int bcV = bv + cv >> 1;
      int bcLight = bLight + cLight >> 1;
      // Each midpoint is projected with the same rule as in transformVertices, or marked 134217728
      // when its view z is below 262144, so each quarter is tested like any other triangle.
      int focalLength = this.focalLength;
      int centerX = this.centerX;
      int centerY = this.centerY;
      int abInvDepth;
      int abScreenX;
      int abScreenY;
      if(abZ >= 262144) {
         abInvDepth = reciprocalWide(abZ);
         long scale = (long)focalLength * abInvDepth;
         abScreenX = centerX + toInt(scale * abX >> 30);
         abScreenY = centerY - toInt(scale * abY >> 30);
      } else {
         abScreenX = 0;
         abScreenY = 0;
         abInvDepth = 134217728;
      }

      int acInvDepth;
      int acScreenX;
      int acScreenY;
      if(acZ >= 262144) {
         acInvDepth = reciprocalWide(acZ);
         long scale = (long)focalLength * acInvDepth;
         acScreenX = centerX + toInt(scale * acX >> 30);
         acScreenY = centerY - toInt(scale * acY >> 30);
      } else {
         acScreenX = 0;
         acScreenY = 0;
         acInvDepth = 134217728;
      }

      int bcInvDepth;
      int bcScreenX;
      int bcScreenY;
      if(bcZ >= 262144) {
         bcInvDepth = reciprocalWide(bcZ);
         long scale = (long)focalLength * bcInvDepth;
         bcScreenX = centerX + toInt(scale * bcX >> 30);
         bcScreenY = centerY - toInt(scale * bcY >> 30);
      } else {
         bcScreenX = 0;
         bcScreenY = 0;
         bcInvDepth = 134217728;
      }

      // Three quarters keep one original corner each; the fourth joins the midpoints in the order
      // bc, ac, ab, which keeps the winding of a, b, c.
      this.drawTriangle(ax, ay, az, au, av, aScreenX, aScreenY, aInvDepth, aLight, abX, abY, abZ, abU, abV, abScreenX, abScreenY, abInvDepth, abLight, acX, acY, acZ, acU, acV, acScreenX, acScreenY, acInvDepth, acLight);
      this.drawTriangle(abX, abY, abZ, abU, abV, abScreenX, abScreenY, abInvDepth, abLight, bx, by, bz, bu, bv, bScreenX, bScreenY, bInvDepth, bLight, bcX, bcY, bcZ, bcU, bcV, bcScreenX, bcScreenY, bcInvDepth, bcLight);
      this.drawTriangle(acX, acY, acZ, acU, acV, acScreenX, acScreenY, acInvDepth, acLight, bcX, bcY, bcZ, bcU, bcV, bcScreenX, bcScreenY, bcInvDepth, bcLight, cx, cy, cz, cu, cv, cScreenX, cScreenY, cInvDepth, cLight);
      this.drawTriangle(bcX, bcY, bcZ, bcU, bcV, bcScreenX, bcScreenY, bcInvDepth, bcLight, acX, acY, acZ, acU, acV, acScreenX, acScreenY, acInvDepth, acLight, abX, abY, abZ, abU, abV, abScreenX, abScreenY, abInvDepth, abLight);
   }

   /**
    * Transforms vertices from index from up to to by the matrix, scaled by the model's radius, and
    * projects those in front into the static arrays. A call starting at vertex 0 also relights the
    * model when the light moved enough or the model is shiny.
    */
   private final void transformVertices(Model model, Matrix matrix, int from, int to) {
      int focalLength = this.focalLength;
      int centerX = this.centerX;
      int centerY = this.centerY;
      int m00 = matrix.m00;
      int m10 = matrix.m10;
      int m20 = matrix.m20;
      int m30 = matrix.m30;
      int m01 = matrix.m01;
      int m11 = matrix.m11;
      int m21 = matrix.m21;
      int m31 = matrix.m31;
      int m02 = matrix.m02;
      int m12 = matrix.m12;
      int m22 = matrix.m22;
      int m32 = matrix.m32;
      short[] xs = model.vertexX;
      short[] ys = model.vertexY;
      short[] zs = model.vertexZ;
      int[] outX = viewX;
      // All six arrays are replaced together, so they always share one length; earlier contents
      // are dropped.
      if(outX == null || outX.length < to) {
         outX = new int[to];
         viewX = outX;
         viewY = new int[to];
         viewZ = new int[to];
         screenX = new int[to];
         screenY = new int[to];
         invDepth = new int[to];
      }

      int[] outY = viewY;
      int[] outZ = viewZ;
      int[] outScreenX = screenX;
      int[] outScreenY = screenY;
      int[] outInvDepth = invDepth;
      long scale = model.radius;

      for(int i = from; i < to; ++i) {
         short x = xs[i];
         short y = ys[i];
         short z = zs[i];
         // The matrix products are scaled by the model's radius with a 30-bit shift in long.
         // The translation is added unscaled.
         int tx = (int)((m00 * x + m10 * y + m20 * z) * scale >> 30) + m30;
         int ty = (int)((m01 * x + m11 * y + m21 * z) * scale >> 30) + m31;
         int tz = (int)((m02 * x + m12 * y + m22 * z) * scale >> 30) + m32;
         outX[i] = tx;
         outY[i] = ty;
         outZ[i] = tz;
         // View z below 262144 gets the marker and keeps its previous screen position values,
         // which drawTriangle does not read for marked vertices.
         if(tz >= 262144) {
            int inverse = reciprocalWide(tz);
            outInvDepth[i] = inverse;
            long factor = (long)focalLength * inverse;
            // Screen y is subtracted from centerY, so positive view y moves up the screen.
            outScreenX[i] = centerX + (int)(factor * tx >> 30);
            outScreenY[i] = centerY - (int)(factor * ty >> 30);
         } else {
            outInvDepth[i] = 134217728;
         }
      }

      // Lighting is refreshed only on a full transform such as drawFaces makes; the eight-vertex
      // bounds transform leaves vertexLight alone.
      if(from == 0) {
         short[] normalX = model.normalX;
         if(normalX == null) {
            // Normals are built the first time they are needed.
            model.buildNormals();
            normalX = model.normalX;
         }

         short[] normalY = model.normalY;
         short[] normalZ = model.normalZ;
         short[] vertexLight = model.vertexLight;
         Vector3 light = this.lightVector;
         // matrix.transformInto fills lightVector from upVector, and its components are the light
         // direction used below.
         matrix.transformInto(light, this.upVector);
         int lightX = light.x;
         int lightY = light.y;
         int lightZ = light.z;
         // Each model caches the last light it was shaded with; the sum of absolute differences
         // decides relighting, e.g. changes of 300, 200 and 100 sum to 600, which is above 512.
         int deltaX = lightX - model.lastLightX;
         if(deltaX < 0) {
            deltaX = -deltaX;
         }

         int deltaY = lightY - model.lastLightY;
         if(deltaY < 0) {
            deltaY = -deltaY;
         }

         int deltaZ = lightZ - model.lastLightZ;
         if(deltaZ < 0) {
            deltaZ = -deltaZ;
         }

         boolean highlighted = model.shiny;
         // vertex lighting is recomputed only when the light direction moved noticeably
         if(highlighted || deltaX + deltaY + deltaZ > 512) {
            model.lastLightX = lightX;
            model.lastLightY = lightY;
            model.lastLightZ = lightZ;
            if(highlighted) {
               // For shiny models, a direction derived from the translation column is added to the
               // light and normalized to give the highlight direction; the base shade still uses
               // lightX, lightY and lightZ.
               light.setComponents(m30, m31, m32);
               matrix.transformInto(light, light);
               light.normalize();
               light.addComponents(lightX, lightY, lightZ);
               light.normalize();
            }

            int highlightX = light.x;
            int highlightY = light.y;
            int highlightZ = light.z;

            for(int i = normalX.length - 1; i >= 0; --i) {
               short nx = normalX[i];
               short ny = normalY[i];
               short nz = normalZ[i];
               // shade is the normal dotted with the light, with 15 fraction bits removed.
               int shade = nx * lightX + ny * lightY + nz * lightZ >> 15;
               if(highlighted) {
                  int highlight = nx * highlightX + ny * highlightY + nz * highlightZ >> 15;
                  if(highlight < 0) {
                     // Where highlight is negative, its fifth power, scaled back to 15 bits, is
                     // added before halving; e.g. highlight -32768 contributes -32768, so shade 0
                     // becomes -16384.
                     int squared = highlight * highlight >> 15;
                     shade = shade + (highlight * (squared * squared >> 15) >> 15) >> 1;
                  }
               }

               // Stored light is -16384 minus half the shade: shade 0 gives -16384, which
               // drawSpans turns into half brightness, and shade -32768 gives 0, the full color.
               vertexLight[i] = (short)(-(shade >> 1) - 16384);
            }
         }
      }

   }

   /**
    * Creates the view matrix and light vector that renderScene and transformVertices write into.
    */
   public SoftwareRenderer() {
      this.transform = new Matrix();
      this.lightVector = new Vector3();
   }

   /**
    * Gives the target this renderer's camera, vertical placement and current size. It then applies
    * the size through updateViewport, which recomputes the target's focal length and centres if
    * the size changed.
    */
   public final void copyStateTo(SoftwareRenderer target) {
      target.posX = this.posX;
      target.posY = this.posY;
      target.posZ = this.posZ;
      target.yaw = this.yaw;
      target.pitch = this.pitch;
      target.heightScale = this.heightScale;
      target.centerY = this.centerY;
      target.pendingWidth = this.width;
      target.pendingHeight = this.height;
      target.updateViewport();
   }
}
