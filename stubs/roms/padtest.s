; Pad Test: a small NROM ROM written for vNES's tests (ca65 syntax; build: see README).
; Stripes of tiles 1 and 2 fill the background; the d-pad moves the sprite from NMI;
; while A is held, colour 1 of the first background palette turns green.
posx = $00
posy = $01
buttons = $02
oambuf = $0200

.org 0
	.byte "NES", $1A, 1, 1, 1, 0	; 16 KB PRG, 8 KB CHR, vertical mirroring, mapper 0
	.res 8, 0
.org $C000
reset:
	sei
	cld
	ldx #$FF
	txs
	inx
	stx $2000
	stx $2001
:	bit $2002
	bpl :-
	lda #$FF
:	sta oambuf,x
	inx
	bne :-
	lda #$80
	sta posx
	lda #$70
	sta posy
	lda #3
	sta oambuf+1
	lda #0
	sta oambuf+2
:	bit $2002
	bpl :-
	lda #$3F
	sta $2006
	stx $2006
:	lda palette,x
	sta $2007
	inx
	cpx #32
	bne :-
	lda #$20
	sta $2006
	ldx #0
	stx $2006
	ldy #4
:	txa
	and #1
	clc
	adc #1
	sta $2007
	inx
	bne :-
	dey
	bne :-
	jsr scroll
	lda #$1E
	sta $2001
forever:
	jmp forever

nmi:
	lda posy
	sta oambuf
	lda posx
	sta oambuf+3
	lda #0
	sta $2003
	lda #>oambuf
	sta $4014
	lda #1
	sta $4016
	lda #0
	sta $4016
	ldx #8
:	lda $4016
	lsr a
	rol buttons
	dex
	bne :-
	; buttons, bit 7 to 0: A B Select Start Up Down Left Right
	lda buttons
	lsr a
	bcc :+
	inc posx
:	lsr a
	bcc :+
	dec posx
:	lsr a
	bcc :+
	inc posy
:	lsr a
	bcc :+
	dec posy
:	lda #$3F
	sta $2006
	lda #1
	sta $2006
	lda #$21
	bit buttons
	bpl :+
	lda #$1A
:	sta $2007
	jsr scroll
	rti

scroll:
	lda #0
	sta $2005
	sta $2005
	lda #$80
	sta $2000
	rts

palette:
	.byte $0F, $21, $16, $30, $0F, $2A, $12, $27, $0F, $19, $05, $38, $0F, $00, $10, $20
	.byte $0F, $28, $0F, $14, $0F, $28, $0F, $14, $0F, $28, $0F, $14, $0F, $28, $0F, $14

	.res $FFFA - *, 0
	.word nmi, reset, reset

; CHR: tile 0 blank, tile 1 colour 1, tile 2 a checker of colours 2 and 3, tile 3 the sprite
.org 0
	.res 16, 0
	.res 8, $FF
	.res 8, 0
	.byte $AA, $55, $AA, $55, $AA, $55, $AA, $55
	.res 8, $FF
	.res 8, $FF
	.byte $FF, $81, $81, $81, $81, $81, $81, $FF
	.res $2000 - 64, 0
