// The NES's picture processor: registers $2000-$2007, video memory, and a frame drawn line by line.
final class Ppu {

	/**
	 * chr is 8 KiB of pattern data, vram two 1 KiB name tables, pal 32 colour indices kept to 6
	 * bits.
	 */
	static byte[] chr = new byte[0x2000], vram = new byte[0x800], pal = new byte[32], oam = new byte[256];
	static boolean chrRam, vertical;
	/**
	 * v and t are 15-bit scroll addresses: fine Y in bits 12-14, table in 10-11, coarse Y in 5-9,
	 * coarse X in 0-4. w picks the first or second write of $2005/$2006; buffer holds the delayed
	 * $2007 read.
	 */
	static int ctrl, mask, status, oamAddr, v, t, fineX, w, buffer;
	// the picture: a NES colour (0-63) a pixel, 256 x 240
	static int[] pix = new int[256 * 240];
	private static int[] bg = new int[256], sprites = new int[256], found = new int[8];

	static int peek(int a) {
		a &= 0x3FFF;
		if (a < 0x2000) {
			return chr[a] & 0xFF;
		}
		return (a < 0x3F00 ? vram[table(a)] : pal[palette(a)]) & 0xFF;
	}

	static void poke(int a, int d) {
		a &= 0x3FFF;
		if (a < 0x2000) {
			if (chrRam) {
				chr[a] = (byte) d;
			}
		} else if (a < 0x3F00) {
			vram[table(a)] = (byte) d;
		} else {
			pal[palette(a)] = (byte) (d & 0x3F);
		}
	}

	// vertical mirroring: tables 0 1 0 1; horizontal: 0 0 1 1
	private static int table(int a) {
		// Examples: vertical, $2800 has bit 10 clear, table 0; horizontal, $2800 >> 1 = $1400 sets
		// it, table 1.
		return (vertical ? a : a >> 1) & 0x400 | a & 0x3FF;
	}

	// $3F10, $3F14, $3F18 and $3F1C are $3F00, $3F04, $3F08 and $3F0C
	private static int palette(int a) {
		// $3F10 & 0x13 = 0x10, so it maps to entry 0; $3F11 gives 0x11 and keeps its own entry.
		return (a & 0x13) == 0x10 ? a & 0x0F : a & 0x1F;
	}

	static int read(int r) {
		int d = 0;
		if (r == 2) {
			d = status;
			status &= 0x7F;
			w = 0;
		} else if (r == 4) {
			d = oam[oamAddr] & 0xFF;
		} else if (r == 7) {
			// $2007 returns the byte the previous read fetched; a palette address returns at once
			// and fills buffer from the name table 0x1000 below. Either way v steps by 1, or 32
			// when ctrl bit 2 is set.
			d = buffer;
			buffer = peek(v);
			if ((v & 0x3FFF) >= 0x3F00) {
				d = buffer;
				buffer = peek(v - 0x1000);
			}
			v = v + ((ctrl & 4) != 0 ? 32 : 1) & 0x7FFF;
		}
		return d;
	}

	static void write(int r, int d) {
		switch (r) {
		case 0:
			ctrl = d;
			t = t & 0x73FF | (d & 3) << 10;
			break;
		case 1:
			mask = d;
			break;
		case 3:
			oamAddr = d;
			break;
		case 4:
			oam[oamAddr] = (byte) d;
			oamAddr = oamAddr + 1 & 0xFF;
			break;
		case 5:
			if (w == 0) {
				// First write: coarse X into t bits 0-4 and fine X kept apart; second: fine Y into
				// bits 12-14, coarse Y into 5-9.
				t = t & 0x7FE0 | d >> 3;
				fineX = d & 7;
			} else {
				t = t & 0x0C1F | (d & 7) << 12 | (d & 0xF8) << 2;
			}
			w ^= 1;
			break;
		case 6:
			if (w == 0) {
				t = t & 0xFF | (d & 0x3F) << 8;
			} else {
				v = t = t & 0x7F00 | d;
			}
			w ^= 1;
			break;
		case 7:
			poke(v, d);
			v = v + ((ctrl & 4) != 0 ? 32 : 1) & 0x7FFF;
		}
	}

	// one frame of 262 lines, the CPU running between them; draw false leaves pix as it was
	static void frame(boolean draw) {
		for (int line = 0; line < 262; line++) {
			boolean on = (mask & 0x18) != 0;
			if (line == 241) {
				status |= 0x80;
				if ((ctrl & 0x80) != 0) {
					Cpu.nmi();
				}
			} else if (line == 261) {
				status = 0;
				if (on) {
					v = t;
				}
			} else if (line < 240 && on) {
				if (draw) {
					drawLine(line);
				} else if ((mask & 0x18) == 0x18 && line == (oam[0] & 0xFF) + 1) {
					// sprite-0 hit taken from sprite 0's line
					status |= 0x40;
				}
			}
			Cpu.run((line + 1) * 341 / 3);
			if (line < 240 && on) {
				// Fine Y steps; past 7, coarse Y steps, 29 wrapping to 0 and switching vertical
				// table, 31 wrapping without switching. Horizontal bits then come back from t.
				if ((v & 0x7000) != 0x7000) {
					v += 0x1000;
				} else {
					int y = (v & 0x3E0) >> 5;
					v &= 0xC1F;
					if (y == 29) {
						v ^= 0x800;
					} else if (y != 31) {
						v |= y + 1 << 5;
					}
				}
				v = v & 0x7BE0 | t & 0x41F;
			}
		}
		Cpu.cycles -= 262 * 341 / 3;
	}

	private static void drawLine(int line) {
		int vv = v, n = 0, h = (ctrl & 0x20) != 0 ? 16 : 8;
		for (int i = 0; i < 256; i++) {
			bg[i] = sprites[i] = 0;
		}
		// 33 tiles cover 256 pixels plus up to 7 shifted off by fineX.
		for (int i = 0; i < 33 && (mask & 8) != 0; i++) {
			// The attribute byte for the tile's 4x4-tile block, shifted to its 2x2 quadrant's 2
			// bits.
			int at = peek(0x23C0 | vv & 0xC00 | vv >> 4 & 0x38 | vv >> 2 & 7) >> (vv >> 4 & 4 | vv & 2) & 3;
			int addr = (ctrl & 0x10) << 8 | peek(0x2000 | vv & 0xFFF) << 4 | vv >> 12;
			for (int b = 0; b < 8; b++) {
				int x = i * 8 + b - fineX;
				int c = chr[addr] >> 7 - b & 1 | chr[addr + 8] >> 7 - b << 1 & 2;
				if (x >= 0 && x < 256 && c != 0 && (x >= 8 || (mask & 2) != 0)) {
					bg[x] = at << 2 | c;
				}
			}
			if ((vv & 0x1F) == 31) {
				vv ^= 0x41F;
			} else {
				vv++;
			}
		}
		for (int i = 0; i < 64 && n < 8 && (mask & 0x10) != 0; i++) {
			// OAM Y is one less than the sprite's first line; at most eight sprites a line, in OAM
			// order.
			if (line - (oam[i * 4] & 0xFF) - 1 >= 0 && line - (oam[i * 4] & 0xFF) - 1 < h) {
				found[n++] = i;
			}
		}
		// the first sprite found wins a pixel; bit 8 marks one behind the background
		for (int k = 0; k < n; k++) {
			int i = found[k] * 4, r = line - (oam[i] & 0xFF) - 1, tile = oam[i + 1] & 0xFF, attr = oam[i + 2];
			if ((attr & 0x80) != 0) {
				r = h - 1 - r;
			}
			int addr = h == 16 ? (tile & 1) << 12 | (tile & 0xFE) << 4 | (r & 8) << 1 | r & 7 : (ctrl & 8) << 9 | tile << 4 | r;
			for (int b = 0; b < 8; b++) {
				int x = (oam[i + 3] & 0xFF) + b, bit = (attr & 0x40) != 0 ? b : 7 - b;
				int c = chr[addr] >> bit & 1 | chr[addr + 8] >> bit << 1 & 2;
				if (x > 255 || c == 0 || x < 8 && (mask & 4) == 0) {
					continue;
				}
				// A sprite-0 hit needs an opaque background pixel under it, and never counts at x
				// = 255.
				if (i == 0 && bg[x] != 0 && x < 255) {
					status |= 0x40;
				}
				if (sprites[x] == 0) {
					sprites[x] = 0x10 | (attr & 3) << 2 | c | (attr & 0x20) << 3;
				}
			}
		}
		for (int x = 0; x < 256; x++) {
			// A behind sprite shows only over background 0, and background 0 reads pal[0].
			int c = sprites[x] != 0 && (sprites[x] < 0x100 || bg[x] == 0) ? sprites[x] & 0x1F : bg[x];
			pix[line * 256 + x] = pal[c] & 0x3F;
		}
	}
}
