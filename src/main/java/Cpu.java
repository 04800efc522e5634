// The NES's 6502 CPU with its memory bus and the NROM (mapper 0) cartridge.
final class Cpu {

	// one character an opcode: the operation (case of step's switch, from '0'),
	// the addressing mode (from 'a': implied, accumulator, immediate, zero page,
	// zero page x, zero page y, absolute, absolute x, absolute y, indirect,
	// (indirect x), (indirect) y, relative) and the base cycle count
	private static final String OPS = "Q3TTT3UTJ3UTT3UTR3TTT3UTS3TTT3UTN2TT52WTL2WT52WTR2TTT2WTS2TTT2WT"
			+ "P4TTT4VTI4VTM4VTR4TTT4VTS4TTT4VTO0TTT0XTK0XTM0XTR0TTT0XTS0TTT0XT"
			+ "T<TT><=THTAT><=TR<TT><=TB<DTT<TT;9:T;9:T@9?T;9:TR9TT;9:TS9CT;9:T"
			+ "86TT86YTF6GT86YTR6TTT6YTS6TTT6YT71TT71ZTE1TT71ZTR1TTT1ZTS1TTT1ZT";
	private static final String MODES = "akaaaddaacbaaggamlaaaeeaaiaaahhagkaadddaacbagggamlaaaeeaaiaaahha"
			+ "akaaaddaacbagggamlaaaeeaaiaaahhaakaaaddaacbajggamlaaaeeaaiaaahha"
			+ "akaadddaaaaagggamlaaeefaaiaaahaackcadddaacaagggamlaaeefaaiaahhia"
			+ "ckaadddaacaagggamlaaaeeaaiaaahhackaadddaacaagggamlaaaeeaaiaaahha";
	/**
	 * All three tables are indexed by the opcode byte itself, so each must hold exactly 256
	 * characters; step reads one character from each for every instruction.
	 */
	private static final String CYCLES = "7622235232222462252224622422247266223352422244622522246224222472"
			+ "6622235232223462252224622422247266222352422254622522246224222472"
			+ "2622333222224442262244422522252226223332222244422522444224224442"
			+ "2622335222224462252224622422247226223352222244622522246224222472";

	/**
	 * Registers stay in range by masking after each change: a, x, y, s and p within 0-255, pc
	 * within 0-65535. cycles counts up through a frame and Ppu.frame takes the frame's total off
	 * at its end; pad holds one bit a button and is set before each frame.
	 */
	static int a, x, y, s, p, pc, cycles, pad;
	/**
	 * prg holds one or two 16 KiB banks; read masks with prg.length - 1, so a single bank answers
	 * at both $8000 and $C000.
	 */
	static byte[] ram = new byte[0x800], prgRam = new byte[0x2000], prg;
	/**
	 * strobe is bit 0 of the last write to $4016; padShift is the button byte being shifted out
	 * one bit a read.
	 */
	private static int strobe, padShift;

	// parses an iNES file; returns null, or what is wrong with it
	static String load(byte[] d) {
		if (d.length < 16 || d[0] != 'N' || d[1] != 'E' || d[2] != 'S' || d[3] != 0x1A) {
			return "不是NES文件";
		}
		// The mapper number is byte 6's high nibble with byte 7's high nibble above it; the & 15
		// drops the sign bits Java extends from the signed byte. Example: byte 6 = 0x10 and byte 7
		// = 0 give mapper 1.
		int mapper = (d[6] >> 4 & 15) | (d[7] & 0xF0);
		if (mapper != 0) {
			return "不支持的mapper: " + mapper;
		}
		int banks = d[4], chrBanks = d[5] & 0xFF;
		// Bit 2 of byte 6 marks a 512-byte block before the program data, which is skipped.
		int off = (d[6] & 4) != 0 ? 16 + 512 : 16;
		// One program bank and one CHR bank need 16 + 16384 + 8192 = 24592 bytes.
		if (banks < 1 || banks > 2 || d.length < off + banks * 0x4000 + chrBanks * 0x2000) {
			return "rom数据不完整";
		}
		prg = new byte[banks * 0x4000];
		System.arraycopy(d, off, prg, 0, prg.length);
		// Only the first 8 KiB of CHR is copied; with no CHR banks the zero-filled array becomes
		// writable CHR RAM.
		Ppu.chr = new byte[0x2000];
		if (chrBanks > 0) {
			System.arraycopy(d, off + prg.length, Ppu.chr, 0, 0x2000);
		}
		Ppu.chrRam = chrBanks == 0;
		Ppu.vertical = (d[6] & 1) != 0;
		ram = new byte[0x800];
		prgRam = new byte[0x2000];
		Ppu.vram = new byte[0x800];
		Ppu.pal = new byte[32];
		Ppu.oam = new byte[256];
		return null;
	}

	static void reset() {
		a = x = y = cycles = 0;
		s = 0xFD;
		p = 0x24;
		// The reset vector is read through the bus, so load must have set prg first.
		pc = read16(0xFFFC);
		Ppu.ctrl = Ppu.mask = Ppu.status = Ppu.w = 0;
	}

	static int read(int addr) {
		if (addr < 0x2000) {
			return ram[addr & 0x7FF] & 0xFF;
		} else if (addr < 0x4000) {
			return Ppu.read(addr & 7);
		} else if (addr == 0x4016) {
			// Each read returns bit 0 of padShift. While strobe is 1 the shifter reloads from pad,
			// so every read gives the first button; otherwise it shifts right filling with ones,
			// so after eight reads the result stays 1. Bit 6 is set in every result.
			int bit = padShift & 1;
			padShift = strobe != 0 ? pad : padShift >> 1 | 0x80;
			return bit | 0x40;
		} else if (addr < 0x6000) {
			return 0;
		} else if (addr < 0x8000) {
			return prgRam[addr & 0x1FFF] & 0xFF;
		}
		// With one 16 KiB bank, $C005 & $3FFF = $0005, the same byte as $8005.
		return prg[addr & prg.length - 1] & 0xFF;
	}

	static void write(int addr, int v) {
		if (addr < 0x2000) {
			ram[addr & 0x7FF] = (byte) v;
		} else if (addr < 0x4000) {
			Ppu.write(addr & 7, v);
		} else if (addr == 0x4014) {
			for (int i = 0; i < 256; i++) {
				Ppu.oam[Ppu.oamAddr + i & 0xFF] = (byte) read(v << 8 | i);
			}
			cycles += 513;
		} else if (addr == 0x4016) {
			// Writing reloads padShift from pad, so the next reads start again at the first
			// button.
			strobe = v & 1;
			padShift = pad;
		} else if (addr >= 0x6000 && addr < 0x8000) {
			prgRam[addr & 0x1FFF] = (byte) v;
		}
	}

	static int read16(int addr) {
		// The high byte's address wraps from $FFFF to $0000.
		return read(addr) | read(addr + 1 & 0xFFFF) << 8;
	}

	private static int fetch() {
		int v = read(pc);
		pc = pc + 1 & 0xFFFF;
		return v;
	}

	private static void push(int v) {
		// The stack is $0100-$01FF; s points at the next free byte and wraps within that page.
		write(0x100 | s, v);
		s = s - 1 & 0xFF;
	}

	private static int pop() {
		s = s + 1 & 0xFF;
		return read(0x100 | s);
	}

	private static int nz(int v) {
		// 0x7D clears N (bit 7) and Z (bit 1) and keeps the rest; v must already be 0-255.
		p = p & 0x7D | v & 0x80 | (v == 0 ? 2 : 0);
		return v;
	}

	private static void adc(int m) {
		int sum = a + m + (p & 1);
		// sum is at most 0xFF + 0xFF + 1 = 511, so sum >> 8 is the carry. V is set when both
		// operands share a sign the result lacks; 0x3C clears N, V, Z and C first. Example: a =
		// 0x50, m = 0x50, C = 0 gives 0xA0 with V and N set and C clear. SBC comes here with m
		// inverted.
		p = p & 0x3C | sum >> 8 | ((a ^ sum) & (m ^ sum) & 0x80) >> 1;
		a = nz(sum & 0xFF);
	}

	private static void compare(int r, int m) {
		// Carry means r >= m unsigned; N and Z come from r - m wrapped to a byte.
		p = p & 0xFE | (r >= m ? 1 : 0);
		nz(r - m & 0xFF);
	}

	private static void interrupt(int vector, int flags) {
		// Pushes high byte, low byte, then flags; RTI pops them in reverse.
		push(pc >> 8);
		push(pc & 0xFF);
		push(flags);
		p |= 4;
		pc = read16(vector);
	}

	static void nmi() {
		// The pushed flags have bit 4 clear and bit 5 set, unlike BRK's.
		interrupt(0xFFFA, p & 0xEF | 0x20);
		cycles += 7;
	}

	/**
	 * Whole instructions run, so cycles can pass until; the excess stays in cycles and shortens
	 * the next call.
	 */
	static void run(int until) {
		while (cycles < until) {
			step();
		}
	}

	static void step() {
		int code = fetch(), op = OPS.charAt(code) - '0', ea = 0, t;
		int mode = MODES.charAt(code) - 'a';
		// Only the base count is charged here; a taken branch adds one below and crossing a page
		// adds nothing.
		cycles += CYCLES.charAt(code) - '0';
		switch (mode) {
		case 2:
			// Immediate: ea is the operand's own address, so the reads below fetch it.
			ea = pc;
			pc = pc + 1 & 0xFFFF;
			break;
		case 3:
			ea = fetch();
			break;
		case 4:
			// Zero page indexing wraps inside page zero: $F0 + x = $20 gives $10.
			ea = fetch() + x & 0xFF;
			break;
		case 5:
			ea = fetch() + y & 0xFF;
			break;
		case 6:
		case 7:
		case 8:
		case 9:
			// Java evaluates left to right, so the low byte is fetched before the high one.
			ea = fetch() | fetch() << 8;
			if (mode == 7) {
				ea = ea + x & 0xFFFF;
			} else if (mode == 8) {
				ea = ea + y & 0xFFFF;
			} else if (mode == 9) {
				// the pointer's high byte is read from the same page
				ea = read(ea) | read(ea & 0xFF00 | ea + 1 & 0xFF) << 8;
			}
			break;
		case 10:
			// The pointer is read from page zero and wraps there: t = $FF uses bytes $FF and $00.
			t = fetch() + x & 0xFF;
			ea = read(t) | read(t + 1 & 0xFF) << 8;
			break;
		case 11:
			t = fetch();
			ea = (read(t) | read(t + 1 & 0xFF) << 8) + y & 0xFFFF;
			break;
		case 12:
			t = fetch();
			// Sign-extends the offset from the address after the operand: t = 0xFE gives 0x7E -
			// 0x80 = -2.
			ea = pc + (t ^ 0x80) - 0x80 & 0xFFFF;
		}
		switch (op) {
		case 0:
			adc(read(ea));
			break;
		case 1:
			adc(read(ea) ^ 0xFF);
			break;
		case 2:
			a = nz(a & read(ea));
			break;
		case 3:
			a = nz(a | read(ea));
			break;
		case 4:
			a = nz(a ^ read(ea));
			break;
		case 5:
			t = read(ea);
			// BIT copies memory bits 7 and 6 into N and V and sets Z from a & t; a is unchanged.
			p = p & 0x3D | t & 0xC0 | ((a & t) == 0 ? 2 : 0);
			break;
		case 6:
			compare(a, read(ea));
			break;
		case 7:
			compare(x, read(ea));
			break;
		case 8:
			compare(y, read(ea));
			break;
		case 9:
			a = nz(read(ea));
			break;
		case 10:
			x = nz(read(ea));
			break;
		case 11:
			y = nz(read(ea));
			break;
		case 12:
			write(ea, a);
			break;
		case 13:
			write(ea, x);
			break;
		case 14:
			write(ea, y);
			break;
		case 15:
			x = nz(a);
			break;
		case 16:
			y = nz(a);
			break;
		case 17:
			a = nz(x);
			break;
		case 18:
			a = nz(y);
			break;
		case 19:
			x = nz(s);
			break;
		case 20:
			s = x;
			break;
		case 21:
			x = nz(x + 1 & 0xFF);
			break;
		case 22:
			y = nz(y + 1 & 0xFF);
			break;
		case 23:
			x = nz(x - 1 & 0xFF);
			break;
		case 24:
			y = nz(y - 1 & 0xFF);
			break;
		case 25:
			push(a);
			break;
		case 26:
			// PHP pushes with bits 4 and 5 set; PLP and RTI drop bit 4 and force bit 5.
			push(p | 0x30);
			break;
		case 27:
			a = nz(pop());
			break;
		case 28:
			p = pop() & 0xCF | 0x20;
			break;
		case 29:
			pc = ea;
			break;
		case 30:
			// JSR pushes the address of its own last byte; RTS adds one back.
			pc = pc - 1 & 0xFFFF;
			push(pc >> 8);
			push(pc & 0xFF);
			pc = ea;
			break;
		case 31:
			pc = (pop() | pop() << 8) + 1 & 0xFFFF;
			break;
		case 32:
			p = pop() & 0xCF | 0x20;
			// The two pops run left to right: low byte, then high.
			pc = pop() | pop() << 8;
			break;
		case 33:
			// BRK skips the byte after it, so RTI returns past it.
			pc = pc + 1 & 0xFFFF;
			interrupt(0xFFFE, p | 0x30);
			break;
		case 34:
			// bits 7-6 of a branch pick N, V, C or Z; bit 5 the value that takes it
			if (((p & "\200@\1\2".charAt(code >> 6)) != 0) == ((code & 0x20) != 0)) {
				pc = ea;
				cycles++;
			}
			break;
		case 35:
			// CLC SEC CLI SEI CLV CLD SED: bits 7-6 pick C, I, V or D; bit 5 sets, but for CLV
			t = "\1\4@\10".charAt(code >> 6);
			// Example: 0x38 has bits 7-6 zero, picking C, and bit 5 set, so C is set; 0xB8 has bit
			// 5 set yet clears V.
			p = (code & 0x20) != 0 && code != 0xB8 ? p | t : p & ~t;
			break;
		case 36:
			break;
		default:
			// ASL LSR ROL ROR DEC INC, on the accumulator or in memory
			t = mode == 1 ? a : read(ea);
			if (op == 41) {
				t = t - 1 & 0xFF;
			} else if (op == 42) {
				t = t + 1 & 0xFF;
			} else if (op == 37 || op == 39) {
				// ROL (op 39) brings the old carry into bit 0 and bit 8 becomes the new carry: t =
				// 0x81 with C = 1 gives 0x103, so C = 1 and t = 0x03.
				t = t << 1 | (op == 39 ? p & 1 : 0);
				p = p & 0xFE | t >> 8;
				t &= 0xFF;
			} else {
				// LSR and ROR put bit 0 into C; ROR (op 40) moves the old carry into bit 7.
				int c = p & 1;
				p = p & 0xFE | t & 1;
				t = t >> 1 | (op == 40 ? c << 7 : 0);
			}
			nz(t);
			if (mode == 1) {
				a = t;
			} else {
				write(ea, t);
			}
		}
	}
}
