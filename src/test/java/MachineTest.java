/*
 * Exercises the emulator core through its static entry points: each test loads a synthetic iNES
 * image with Cpu.load, which gives null on success and an error message otherwise, then drives
 * Cpu.step, Cpu.read, Cpu.write and Ppu.peek. CPU tests place code at $0200 and check A and the N,
 * V, Z, C flags. PPU tests go through the $2006/$2007 ports, and header tests check the load
 * errors and where PRG and CHR data land.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The rules the machine rests on: CPU flags and addressing, PPU mirrors and reads, the iNES header.
public class MachineTest {

	/**
	 * Builds a zero-filled image with the magic, bank counts and flags 6; byte 7 stays zero unless
	 * a test sets it. A length of 16 + 0x6000 fits the 16-byte header, one 16 KB PRG bank and one
	 * 8 KB CHR bank.
	 */
	static byte[] rom(int flags6, int prgBanks, int chrBanks, int length) {
		byte[] d = new byte[length];
		System.arraycopy(new byte[] { 'N', 'E', 'S', 0x1A, (byte) prgBanks, (byte) chrBanks, (byte) flags6 }, 0, d, 0, 7);
		return d;
	}

	// runs the code at $0200 for the given number of instructions
	static void run(int steps, int... code) {
		assertNull(Cpu.load(rom(0, 1, 1, 16 + 0x6000)));
		for (int i = 0; i < code.length; i++) {
			Cpu.ram[0x200 + i] = (byte) code[i];
		}
		Cpu.pc = 0x200;
		// 0x24 leaves carry clear, so an ADC without SEC adds no extra one.
		Cpu.p = 0x24;
		for (int i = 0; i < steps; i++) {
			Cpu.step();
		}
	}

	static void assertFlags(int a, String nvzc) {
		assertEquals(a, Cpu.a);
		// Packs bits 7, 6, 1 and 0 of P as N, V, Z, C; for example $50 + $50 = $A0 turns negative
		// from two positives, giving "1100".
		assertEquals(nvzc, "" + (Cpu.p >> 7 & 1) + (Cpu.p >> 6 & 1) + (Cpu.p >> 1 & 1) + (Cpu.p & 1));
	}

	@Test
	public void addSubtractAndCompareSetTheFlags() {
		run(2, 0xA9, 0x50, 0x69, 0x50); // LDA #$50, ADC #$50
		assertFlags(0xA0, "1100");
		run(3, 0x38, 0xA9, 0xFF, 0x69, 0x00); // SEC, LDA #$FF, ADC #0
		assertFlags(0x00, "0011");
		run(3, 0x38, 0xA9, 0x50, 0xE9, 0xB0); // SEC, LDA #$50, SBC #$B0
		assertFlags(0xA0, "1100");
		run(3, 0x38, 0xA9, 0x50, 0xE9, 0x30); // SEC, LDA #$50, SBC #$30
		assertFlags(0x20, "0001");
		run(2, 0xA9, 0x40, 0xC9, 0x41); // LDA #$40, CMP #$41
		assertFlags(0x40, "1000");
		run(2, 0xA9, 0x40, 0xC9, 0x40); // LDA #$40, CMP #$40
		assertFlags(0x40, "0011");
	}

	@Test
	public void jmpIndirectTakesTheHighByteFromTheSamePage() {
		// Zero steps only loads the code. The pointer's low byte comes from $02FF and its high
		// byte from $0200, which holds the opcode 0x6C itself, hence 0x6C34.
		run(0, 0x6C, 0xFF, 0x02); // JMP ($02FF)
		Cpu.ram[0x2FF] = 0x34;
		Cpu.step();
		assertEquals(0x6C34, Cpu.pc);
	}

	static void setAddress(int a) {
		Cpu.write(0x2006, a >> 8);
		Cpu.write(0x2006, a & 0xFF);
	}

	@Test
	public void ppuMirrorsAndBufferedReads() {
		assertNull(Cpu.load(rom(1, 1, 0, 16 + 0x4000)));
		assertTrue(Ppu.chrRam);
		setAddress(0x2405);
		Cpu.write(0x2007, 7);
		setAddress(0x2C05);
		Cpu.read(0x2007);
		assertEquals(7, Cpu.read(0x2007));
		assertEquals(0, Ppu.peek(0x2005));
		Ppu.vertical = false;
		assertEquals(7, Ppu.peek(0x2805));

		setAddress(0x3F10);
		Cpu.write(0x3F07, 0x2A); // $2007 mirrored every 8 bytes
		setAddress(0x3F00);
		assertEquals(0x2A, Cpu.read(0x2007));
		assertEquals(0x2A, Ppu.peek(0x3F20));
	}

	@Test
	public void theInesHeaderIsChecked() {
		assertEquals("不是NES文件", Cpu.load("no rom".getBytes()));
		byte[] d = rom(0x20, 1, 1, 16 + 0x6000);
		d[7] = 0x10;
		assertEquals("不支持的mapper: 18", Cpu.load(d));
		assertEquals("rom数据不完整", Cpu.load(rom(0, 2, 1, 16 + 0x6000)));
		d = rom(4, 1, 1, 16 + 512 + 0x6000);
		d[16 + 512] = 0x42;
		d[16 + 512 + 0x4000] = 0x43;
		assertNull(Cpu.load(d));
		assertEquals(0x42, Cpu.read(0xC000));
		assertEquals(0x43, Ppu.peek(0));
		assertFalse(Ppu.vertical);
	}
}
